/*
 * Carries a list of DevUiVersionInfo entries on top of BaseResult. The list starts empty, so a
 * reply without it reads as no entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备UI版本返回结果
 *
 */
public class GetDevUIVersionResult extends BaseResult {

	private List<DevUiVersionInfo> sourceurl = new ArrayList<DevUiVersionInfo>();

	public List<DevUiVersionInfo> getSourceurl() {
		return sourceurl;
	}
	public void setSourceurl(List<DevUiVersionInfo> sourceurl) {
		this.sourceurl = sourceurl;
	}
	
}
