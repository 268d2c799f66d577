/*
 * Carries a list of UserNickNameInfo entries on top of BaseResult; it is declared as ArrayList and
 * starts empty, not null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;

/**
 * 获取用户列表
 * 
 *
 */
public class GetUserInfoListResult extends BaseResult {

	private ArrayList<UserNickNameInfo> info = new ArrayList<UserNickNameInfo>();

	public ArrayList<UserNickNameInfo> getInfo() {
		return info;
	}
	public void setInfo(ArrayList<UserNickNameInfo> info) {
		this.info = info;
	}
}
