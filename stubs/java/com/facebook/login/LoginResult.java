// Stand-in for the Facebook sign-in service (Facebook Android SDK): result of a sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Only the token; no permission sets.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
