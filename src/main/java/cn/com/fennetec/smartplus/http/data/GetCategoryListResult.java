/*
 * Carries a category listing reply, adding a department name, a list of CloudCategoryInfo entries
 * and a version string to BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;

import java.util.ArrayList;

/**
 * 获取分类信息
 */
public class GetCategoryListResult extends BaseResult {

	private String depname;
	/**
	 * Declared as ArrayList rather than List, so setDirinfo needs an ArrayList. It starts empty,
	 * not null.
	 */
	private ArrayList<CloudCategoryInfo> dirinfo = new ArrayList<CloudCategoryInfo>();
	private String version;
	
	public ArrayList<CloudCategoryInfo> getDirinfo() {
		return dirinfo;
	}
	public void setDirinfo(ArrayList<CloudCategoryInfo> dirinfo) {
		this.dirinfo = dirinfo;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getDepname() {
		return depname;
	}
	public void setDepname(String depname) {
		this.depname = depname;
	}
}
