/*
 * Request parameter identifying a user's third-party account by access token, openid and a numeric
 * type code.
 */
package cn.com.fennetec.smartplus.http.data;

public class QueryThridAccountBindParam {
	/** 用户第三方的access_token */
	private String access_token;

	/** 用户第三方id */
	private String third_part_openid;
	
	/** 第三方类型编号 */
	private int third_part_type;

	/**
	 * third_part_type is a primitive int, so it reads 0 when never set, unlike the two strings,
	 * which stay null.
	 */
	public int getThird_part_type() {
		return third_part_type;
	}

	public void setThird_part_type(int third_part_type) {
		this.third_part_type = third_part_type;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getThird_part_openid() {
		return third_part_openid;
	}

	public void setThird_part_openid(String third_part_openid) {
		this.third_part_openid = third_part_openid;
	}
}
