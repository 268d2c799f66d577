/*
 * Result wrapper that extends BaseResult with a list of family data entries. The list starts
 * empty, but the setter can replace it with null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class UserDataResult extends BaseResult {

	private List<FamilyDataInfo> familyallinfo = new ArrayList<>();

	public List<FamilyDataInfo> getFamilyallinfo() {
		return familyallinfo;
	}

	public void setFamilyallinfo(List<FamilyDataInfo> familyallinfo) {
		this.familyallinfo = familyallinfo;
	}
}
