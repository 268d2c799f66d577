/*
 * Carries the reply listing appliances attached to a smart plug. It adds one ModeDeviceInfo for
 * the plug's display data and a list of ApplianceInfo entries to BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取智能插座接入的电器结果
 *
 */
public class GetSPJoinAppliancesResult extends BaseResult {

	private ModeDeviceInfo smartplugappshowinfo;
	/**
	 * Starts empty rather than null, while smartplugappshowinfo has no default and stays null
	 * until set.
	 */
	private List<ApplianceInfo> smartplugapplianceinfo = new ArrayList<ApplianceInfo>();

	public ModeDeviceInfo getSmartplugappshowinfo() {
		return smartplugappshowinfo;
	}
	public void setSmartplugappshowinfo(ModeDeviceInfo smartplugappshowinfo) {
		this.smartplugappshowinfo = smartplugappshowinfo;
	}
	public List<ApplianceInfo> getSmartplugapplianceinfo() {
		return smartplugapplianceinfo;
	}
	public void setSmartplugapplianceinfo(List<ApplianceInfo> smartplugapplianceinfo) {
		this.smartplugapplianceinfo = smartplugapplianceinfo;
	}

}
