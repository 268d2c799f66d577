/*
 * BaseResult carrying a list of MyFamilyVersionInfo entries, which starts empty and is returned as
 * the live list.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class QueryMyFamilyVersionResult extends BaseResult {
	private List<MyFamilyVersionInfo> familyinfo = new ArrayList<MyFamilyVersionInfo>();

	public List<MyFamilyVersionInfo> getFamilyinfo() {
		return familyinfo;
	}

	public void setFamilyinfo(List<MyFamilyVersionInfo> familyinfo) {
		this.familyinfo = familyinfo;
	}
	
}
