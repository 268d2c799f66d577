/*
 * HttpBaseResult returning an S1CloudIftttInfo together with a devid and an md5 string; all three
 * stay null until their setters run.
 */
package cn.com.fennetec.smartplus.http.data;

public class S1GetIftttInfoResult extends HttpBaseResult{
	private S1CloudIftttInfo data;
	
	private String devid;

	private String md5;
	
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDevid() {
		return devid;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

	public S1CloudIftttInfo getData() {
		return data;
	}

	public void setData(S1CloudIftttInfo data) {
		this.data = data;
	}
}
