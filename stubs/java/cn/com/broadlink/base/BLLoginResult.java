// Stand-in for the device SDK's login result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.base;

/** A logged-in session and the account's profile as the login screen stores it. */
public class BLLoginResult extends BLBaseResult {

    private String userid;
    private String loginsession;
    private String nickname;
    private String iconpath;
    private String sex;
    private String birthday;
    private int pwdflag;
    private String countrycode;
    private String phone;
    private String email;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getPwdflag() {
        return pwdflag;
    }

    public void setPwdflag(int pwdflag) {
        this.pwdflag = pwdflag;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
