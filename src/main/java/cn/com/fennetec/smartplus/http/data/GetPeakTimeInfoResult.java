/*
 * Wraps, on top of BaseResult, one UserPeakTimeInfo with the peak and valley electricity metering
 * data; it is null until set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取峰谷电计量返回结果
 *
 */
public class GetPeakTimeInfoResult extends BaseResult {

	private UserPeakTimeInfo electricpriinfo;

	public UserPeakTimeInfo getElectricpriinfo() {
		return electricpriinfo;
	}
	public void setElectricpriinfo(UserPeakTimeInfo electricpriinfo) {
		this.electricpriinfo = electricpriinfo;
	}

}
