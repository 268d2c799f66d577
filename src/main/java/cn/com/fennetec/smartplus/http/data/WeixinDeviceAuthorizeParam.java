/*
 * Request parameters that carry a device list together with a device count held as a string.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class WeixinDeviceAuthorizeParam {

	/**
	 * Defaults to "1" and does not follow the list. A caller that sends a number of devices other
	 * than one must set it to match.
	 */
	private String device_num = "1";

	private List<WeixinDeviceInfo> device_list = new ArrayList<>();

	public String getDevice_num() {
		return device_num;
	}

	public void setDevice_num(String device_num) {
		this.device_num = device_num;
	}

	public List<WeixinDeviceInfo> getDevice_list() {
		return device_list;
	}

	public void setDevice_list(List<WeixinDeviceInfo> device_list) {
		this.device_list = device_list;
	}
}
