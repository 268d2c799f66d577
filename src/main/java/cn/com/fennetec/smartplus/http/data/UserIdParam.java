/*
 * Request body that carries nothing but the user id.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Request body holding only the user id.
 */
public class UserIdParam {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
