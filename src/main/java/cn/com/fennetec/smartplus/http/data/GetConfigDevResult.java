/*
 * Carries, on top of BaseResult, the list of device codes that need configuring; the list starts
 * empty rather than null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取需要进行配置的设备码数组返回结果
 *
 */
public class GetConfigDevResult extends BaseResult {

	private List<String> configdev = new ArrayList<String>();

	public List<String> getConfigdev() {
		return configdev;
	}
	public void setConfigdev(List<String> configdev) {
		this.configdev = configdev;
	}
}
