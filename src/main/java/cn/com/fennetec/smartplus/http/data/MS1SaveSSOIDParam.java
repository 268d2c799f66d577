/*
 * Command parameter that sends a list of MS1APInfo network entries to the device for storing, on
 * top of MS1BaseCommandParam.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储AP信息的参数结构
 * 
 *
 */
public class MS1SaveSSOIDParam extends MS1BaseCommandParam{

	/**
	 * 网络信息
	 * 设备用的是JSONArray 封装networkinfo，以此对应networkinfo
	 */
	private List<MS1APInfo> networkinfo=new ArrayList<MS1APInfo>();

	/**
	 * The list starts empty, not null, and the setter stores the caller's list itself.
	 */
	public List<MS1APInfo> getNetworkinfo() {
		return networkinfo;
	}

	public void setNetworkinfo(List<MS1APInfo> networkinfo) {
		this.networkinfo = networkinfo;
	}
}
