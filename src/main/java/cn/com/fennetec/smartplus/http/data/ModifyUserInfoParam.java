/*
 * Mutable request parameter carrying a user id with a replacement phone (plus country code), a
 * replacement email, an SMS id and a password; nothing here validates them, so any field left
 * unset stays null.
 */
package cn.com.fennetec.smartplus.http.data;

public class ModifyUserInfoParam {
	
	private String userid;
	
	private String newphone;
	
	private String countrycode;
	
	private String newemail;
	
	/**
	 * smsid is stored as given; nothing in this class ties it to newphone or newemail.
	 */
	private String smsid;
	
	private String password;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNewphone() {
		return newphone;
	}

	public void setNewphone(String newphone) {
		this.newphone = newphone;
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getNewemail() {
		return newemail;
	}

	public void setNewemail(String newemail) {
		this.newemail = newemail;
	}

	public String getSmsid() {
		return smsid;
	}

	public void setSmsid(String smsid) {
		this.smsid = smsid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
}
