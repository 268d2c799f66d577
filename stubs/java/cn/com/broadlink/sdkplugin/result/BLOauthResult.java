// Stand-in for the SDK plugin's OAuth result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdkplugin.result;

import cn.com.broadlink.base.BLBaseResult;

/** Outcome of an OAuth callback: the access token and its lifetime in seconds. */
public class BLOauthResult extends BLBaseResult {

    private String accessToken;
    private int expires_in;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }
}
