/*
 * One stored network: SSID, password and an int security code, Serializable with a fixed
 * serialVersionUID.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A Wi-Fi network stored on the MS1.
 */
public class MS1APInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ssid;
    private String password;
    /**
     * security is an int code that defaults to 0 when unset; this class does not define its
     * values.
     */
    private int security;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }
}
