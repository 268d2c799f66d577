/*
 * Holds one entry of a device UI version reply: a script address and version, a UI address and
 * version, and a pid. Each is a plain string set and read through paired accessors with no checks.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取设备UI版本返回的UI版本地址版本信息
 */
public class DevUiVersionInfo {

	/**
	 * All five fields start null and stay null until a setter fills them.
	 */
	private String luaurl;
	private String luaversion;
	private String uiurl;
	private String uiversion;
	private String pid;
	
	public String getLuaurl() {
		return luaurl;
	}
	public void setLuaurl(String luaurl) {
		this.luaurl = luaurl;
	}
	public String getLuaversion() {
		return luaversion;
	}
	public void setLuaversion(String luaversion) {
		this.luaversion = luaversion;
	}
	public String getUiurl() {
		return uiurl;
	}
	public void setUiurl(String uiurl) {
		this.uiurl = uiurl;
	}
	public String getUiversion() {
		return uiversion;
	}
	public void setUiversion(String uiversion) {
		this.uiversion = uiversion;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	
}
