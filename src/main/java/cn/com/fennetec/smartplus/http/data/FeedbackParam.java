/*
 * Carries a feedback report: the sender's name, mail and phone for contact, and the report text in
 * info.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A feedback report.
 */
public class FeedbackParam {

    private String name;

    private String mail;

    private String phone;

    /**
     * None of the four fields is required or checked here; unset ones stay null.
     */
    private String info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
