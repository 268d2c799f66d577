/*
 * Carries the registration type reply on top of BaseResult as an int named canusephonereg, which
 * defaults to 0.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取用户注册类型结果
 * 
 *
 */
public class GetRegisterTypeResult extends BaseResult {

	private int canusephonereg;

	public int getCanusephonereg() {
		return canusephonereg;
	}
	public void setCanusephonereg(int canusephonereg) {
		this.canusephonereg = canusephonereg;
	}
}
