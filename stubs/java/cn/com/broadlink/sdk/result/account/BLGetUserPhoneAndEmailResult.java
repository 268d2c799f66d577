// Stand-in for the device SDK's phone/email result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.account;

import cn.com.broadlink.base.BLBaseResult;

/** The logged-in account's phone (with its country code) and email. */
public class BLGetUserPhoneAndEmailResult extends BLBaseResult {

    private String userid;
    private String phone;
    private String countrycode;
    private String email;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
