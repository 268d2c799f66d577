/*
 * S1BaseHeader request built from an Android Context that adds a taskid string, which is null
 * until set.
 */
package cn.com.fennetec.smartplus.http.data;

import android.content.Context;

public class S1GetIftttInfoParam extends S1BaseHeader{
	
	public S1GetIftttInfoParam(Context c) {
		super(c);
	}

	private String taskid;

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}
	
}
