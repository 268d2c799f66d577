/*
 * Holds a family create or edit request: every FamilyInfo field it inherits, plus the id of the
 * user acting on the family.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Creates or edits a family on behalf of a user.
 */
public class FamilyCreateParam extends FamilyInfo {

    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
