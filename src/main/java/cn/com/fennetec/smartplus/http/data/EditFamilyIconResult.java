/*
 * Carries the reply to changing a family icon, adding the new icon path and a version string to
 * BaseResult; both stay null until set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 修改家的图标返回结果
 * 
 *
 */
public class EditFamilyIconResult extends BaseResult {

	private String iconpath;
	private String version;
	
	public String getIconpath() {
		return iconpath;
	}
	public void setIconpath(String iconpath) {
		this.iconpath = iconpath;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	
	
}
