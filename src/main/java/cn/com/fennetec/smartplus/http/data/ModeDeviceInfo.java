/*
 * Plain holder of a pid and two icon strings, read and written only through its getters and
 * setters; every field starts null.
 */
package cn.com.fennetec.smartplus.http.data;

public class ModeDeviceInfo {
	
	private String pid;
	
	private String smallicon;
	
	private String bigicon;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSmallicon() {
		return smallicon;
	}

	public void setSmallicon(String smallicon) {
		this.smallicon = smallicon;
	}

	public String getBigicon() {
		return bigicon;
	}

	public void setBigicon(String bigicon) {
		this.bigicon = bigicon;
	}
	
}
