// Stand-in for the Facebook sign-in service (Facebook Android SDK). There is no Facebook here:
// a sign-in signs in a local profile kept in the app's preferences (a user id made on the first
// sign-in, and a new token each time), so the app's code after sign-in runs. The profile name is
// the system property smartplus.facebook.name, or the device model.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Sign-in completes synchronously inside logInWithReadPermissions, granting every requested
 * permission and calling onSuccess on all registered callbacks at once. The SDK instead shows its
 * login screen and delivers the result later through CallbackManager.onActivityResult. No cancel
 * or error callback is ever made.
 */
public class LoginManager {

    private static final String PREFS = "com.facebook.local_profile";
    private static final String KEY_USER_ID = "user_id";

    private static LoginManager sInstance;

    // One callback per callback manager; a manager dropped by its screen drops its callback too.
    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks =
            new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        synchronized (mCallbacks) {
            mCallbacks.put(callbackManager, callback);
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_USER_ID, userId).commit();
        }
        Set<String> granted = permissions != null ? new HashSet<String>(permissions) : new HashSet<String>();
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, granted);
        AccessToken.setCurrentAccessToken(accessToken);

        List<FacebookCallback<LoginResult>> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<FacebookCallback<LoginResult>>(mCallbacks.values());
        }
        LoginResult result = new LoginResult(accessToken);
        for (FacebookCallback<LoginResult> callback : callbacks) {
            callback.onSuccess(result);
        }

        String name = System.getProperty("smartplus.facebook.name", Build.MODEL);
        Profile.setCurrentProfile(new Profile(userId, name));
    }
}
