/*
 * HttpBaseResult carrying a list of S1CloudSensorInfo devices, which starts empty rather than
 * null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class S1GetSensorInfoResult extends HttpBaseResult {
	private List<S1CloudSensorInfo> list = new ArrayList<S1CloudSensorInfo>();

	public List<S1CloudSensorInfo> getList() {
		return list;
	}

	public void setList(List<S1CloudSensorInfo> list) {
		this.list = list;
	}
	
}
