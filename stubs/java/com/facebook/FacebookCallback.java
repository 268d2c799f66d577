// Stand-in for the Facebook sign-in service (Facebook Android SDK): result callback.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
