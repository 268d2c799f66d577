/*
 * Carries the net radio update time as a string on top of HttpBaseResult; the string is not parsed
 * here.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 
 * @类名 : MS1NetRadioUpdateTimeResult
 * @功能描述 : 网络电台更新时间结果
 */

public class MS1NetRadioUpdateTimeResult extends HttpBaseResult{
	private String updatetime;

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
}
