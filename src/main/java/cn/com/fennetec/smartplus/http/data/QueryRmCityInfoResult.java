/*
 * BaseResult carrying a single RmCityInfo, which is null until setData is called.
 */
package cn.com.fennetec.smartplus.http.data;

public class QueryRmCityInfoResult extends BaseResult {
	private RmCityInfo data;

	public RmCityInfo getData() {
		return data;
	}

	public void setData(RmCityInfo data) {
		this.data = data;
	}
}
