/*
 * HttpBaseResult carrying a list of S1AllSensorHistoryInfoResult; this list starts null rather
 * than empty.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

public class S1GetAllSensorHistoryStausResult extends HttpBaseResult{
	private List<S1AllSensorHistoryInfoResult> list;

	public List<S1AllSensorHistoryInfoResult> getList() {
		return list;
	}

	public void setList(List<S1AllSensorHistoryInfoResult> list) {
		this.list = list;
	}
	
}
