/*
 * Command parameter for an alarm query.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 *  查询设备闹钟的参数
 */
public class MS1QueryAlarmParam {

	/**
	 * Preset, so a new instance needs no setter call.
	 */
	private String command="alarm-query";

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	

}
