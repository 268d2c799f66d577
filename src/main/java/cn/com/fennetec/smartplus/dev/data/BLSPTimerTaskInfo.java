/*
 * Serializable holder for an on/off timer. Each side has an enable flag and a time kept as a
 * string, with no parsing or checking, so callers decide the time format.
 */
package cn.com.fennetec.smartplus.dev.data;

import java.io.Serializable;

public class BLSPTimerTaskInfo implements Serializable{
	private static final long serialVersionUID = 9076424530206517115L;
	
	private boolean onenable;
	/**
	 * This is null until set. Nothing ties it to onenable, so a disabled side can still carry a
	 * time.
	 */
	private String ontime;
	private boolean offenable;
	private String offtime;
	
	public boolean isOnenable() {
		return onenable;
	}

	public void setOnenable(boolean onenable) {
		this.onenable = onenable;
	}

	public String getOntime() {
		return ontime;
	}

	public void setOntime(String ontime) {
		this.ontime = ontime;
	}

	public boolean isOffenable() {
		return offenable;
	}

	public void setOffenable(boolean offenable) {
		this.offenable = offenable;
	}

	public String getOfftime() {
		return offtime;
	}

	public void setOfftime(String offtime) {
		this.offtime = offtime;
	}

}
