// Stand-in for the Facebook sign-in service (Facebook Android SDK), which cannot be had here.
// Sign-in happens locally: see login.LoginManager.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        sApplicationContext = applicationContext.getApplicationContext() != null
                ? applicationContext.getApplicationContext() : applicationContext;
    }

    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
