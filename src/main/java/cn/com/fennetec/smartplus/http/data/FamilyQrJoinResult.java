/*
 * Carries, on top of BaseResult, the family id returned after a user joins a family by its QR
 * code.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取家二维码成功以后
 * 用户使用家二维码加入家庭后的结果
 *
 */
public class FamilyQrJoinResult extends BaseResult {

	private String familyid;

	public String getFamilyid() {
		return familyid;
	}
	
	public void setFamilyid(String familyid) {
		this.familyid = familyid;
	}
	
}
