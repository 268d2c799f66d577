/*
 * Request parameter naming the province whose cities are asked for; provinceid defaults to 0.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取城市信息
 */
public class GetCityInfoParam {

	private long provinceid;

	public long getProvinceid() {
		return provinceid;
	}

	public void setProvinceid(long provinceid) {
		this.provinceid = provinceid;
	}
}
