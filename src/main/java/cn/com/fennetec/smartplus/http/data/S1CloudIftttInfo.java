/*
 * Serializable rule record that pairs a list of S1IftttSensorInfo conditions with an S1CommandInfo
 * of device and scene commands. It also holds start and end times, a keep duration, a seven-entry
 * week array and enable flags stored as ints. The sensor list and command object are created on
 * construction, so a fresh instance has none of either, but neither is null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class S1CloudIftttInfo implements Serializable{
	
	private static final long serialVersionUID = -7527067793968248021L;
	
	private String iftttName;
	
	/**
	 * The enable flags are plain ints with no range check, and each defaults to 0.
	 */
	private int timerEnable;
	
	/**
	 * Hours and minutes are stored separately and unchecked, so an end time before the start time
	 * is kept as given.
	 */
	private int startTimerHour;
	
	private int startTimerMin;
	
	private int endTimerHour;
	
	private int endTimerMin;
	
	private int keepHour;
	
	private int keepMin;
	
	private int keepEnable;
	
	private int iftttEnable;
	
	/**
	 * Starts with all seven entries at 1; getWeek returns the array itself, so editing it changes
	 * this record, and setWeek accepts an array of any length.
	 */
	private int[] week = {1,1,1,1,1,1,1};
	
	private List<S1IftttSensorInfo> sensorList = new ArrayList<S1IftttSensorInfo>();
	
	private S1CommandInfo commandInfo = new S1CommandInfo();

	public String getIftttName() {
		return iftttName;
	}

	public void setIftttName(String iftttName) {
		this.iftttName = iftttName;
	}

	public int getTimerEnable() {
		return timerEnable;
	}

	public void setTimerEnable(int timerEnable) {
		this.timerEnable = timerEnable;
	}

	public int getStartTimerHour() {
		return startTimerHour;
	}

	public void setStartTimerHour(int startTimerHour) {
		this.startTimerHour = startTimerHour;
	}

	public int getStartTimerMin() {
		return startTimerMin;
	}

	public void setStartTimerMin(int startTimerMin) {
		this.startTimerMin = startTimerMin;
	}

	public int getEndTimerHour() {
		return endTimerHour;
	}

	public void setEndTimerHour(int endTimerHour) {
		this.endTimerHour = endTimerHour;
	}

	public int getEndTimerMin() {
		return endTimerMin;
	}

	public void setEndTimerMin(int endTimerMin) {
		this.endTimerMin = endTimerMin;
	}

	public int getKeepHour() {
		return keepHour;
	}

	public void setKeepHour(int keepHour) {
		this.keepHour = keepHour;
	}

	public int getKeepMin() {
		return keepMin;
	}

	public void setKeepMin(int keepMin) {
		this.keepMin = keepMin;
	}

	public int getKeepEnable() {
		return keepEnable;
	}

	public void setKeepEnable(int keepEnable) {
		this.keepEnable = keepEnable;
	}

	public int[] getWeek() {
		return week;
	}

	public void setWeek(int[] week) {
		this.week = week;
	}

	public List<S1IftttSensorInfo> getSensorList() {
		return sensorList;
	}

	public void setSensorList(List<S1IftttSensorInfo> sensorList) {
		this.sensorList = sensorList;
	}

	public S1CommandInfo getCommandInfo() {
		return commandInfo;
	}

	public void setCommandInfo(S1CommandInfo commandInfo) {
		this.commandInfo = commandInfo;
	}

	public int getIftttEnable() {
		return iftttEnable;
	}

	public void setIftttEnable(int iftttEnable) {
		this.iftttEnable = iftttEnable;
	}
	
}
