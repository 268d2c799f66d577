/*
 * Serializable, so a list of these can be passed in a Bundle or Intent; both strings stay null
 * until set.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A service authority, identified by its business code.
 */
public class AuthorityInfo implements Serializable {

    private String bizcode;

    private String authname;

    public String getBizcode() {
        return bizcode;
    }

    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    public String getAuthname() {
        return authname;
    }

    public void setAuthname(String authname) {
        this.authname = authname;
    }
}
