/*
 * Holds the AP network entries a device reports as a list of MS1APInfo, matching the device's JSON
 * array named networkinfo. It is Serializable with a fixed version id; the list starts empty, not
 * null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取AP信息 结构体
 */
public class MS1GetAPInfoReslut implements Serializable{


	private static final long serialVersionUID = -967637899966380283L;
	
	/**
	 * 网络信息
	 * 设备用的是JSONArray 封装networkinfo，以此对应
	 */
	private List<MS1APInfo> networkinfo=new ArrayList<MS1APInfo>();

	public List<MS1APInfo> getNetworkinfo() {
		return networkinfo;
	}

	public void setNetworkinfo(List<MS1APInfo> networkinfo) {
		this.networkinfo = networkinfo;
	}


}
