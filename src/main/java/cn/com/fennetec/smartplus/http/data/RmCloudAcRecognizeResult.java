/*
 * BaseResult holding the list of RmCloudAcRecognizeInfo entries, which is empty by default and
 * exposed as the live list.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class RmCloudAcRecognizeResult extends BaseResult {
	private List<RmCloudAcRecognizeInfo> data = new ArrayList<RmCloudAcRecognizeInfo>();

	public List<RmCloudAcRecognizeInfo> getData() {
		return data;
	}

	public void setData(List<RmCloudAcRecognizeInfo> data) {
		this.data = data;
	}
}
