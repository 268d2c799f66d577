/*
 * Signs a user in with a Facebook account and reports the user id, access token, name and profile
 * picture URL to a listener. The constructor registers a login callback and creates a profile
 * tracker. faceBookLogin stores the listener, logs out, and starts a login with no extra read
 * permissions. The hosting activity must forward onActivityResult so the callback receives the
 * login result, which stores the id and token. The listener is notified only later, when the
 * tracker sees a non-null current profile, and it then receives the stored id and token. onDestroy
 * stops the tracker.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.mvp.itfs.ThridAccountPauthListener;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

/**
 * 用第三方账号授权
 */
public class ThridAccoutOauthTools {
    private LoginManager mLoginManage;
    private CallbackManager callbackManager;
    /**
     * Used both to start the login and to show error toasts.
     */
    private Activity mContext;
    private ProfileTracker mProfileTracker;
    private String mFackBookToken;
    private String mFackBookId;
    private ThridAccountPauthListener mThridAccountPauthListener;
    public static String TYPE_FACKBOOK="facebook";

    public ThridAccoutOauthTools(Activity activity) {
        this.mContext = activity;
        initFackBook();
    }


    private void initFackBook() {
        mLoginManage = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
        mLoginManage.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mFackBookId = loginResult.getAccessToken().getUserId();
                mFackBookToken = loginResult.getAccessToken().getToken();
                BLLog.d("ThridAccoutOauthTools","FackBook Id:"+mFackBookId);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // Login errors are shown as a toast with the exception's localized message, and
                // the listener is not called.
                BLCommonUtils.toastShow(mContext,""+error.getLocalizedMessage());
            }
        });
        mProfileTracker=new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if(currentProfile!=null){
                    Uri imageUrl=currentProfile.getProfilePictureUri(200,200);
                    String url=imageUrl.toString();
                    String name=currentProfile.getName();
                    BLLog.d("ThridAccoutOauthTools","FackBook iconPath:"+url);
                    BLLog.d("ThridAccoutOauthTools","FackBook name:"+name);
                    if(mThridAccountPauthListener!=null){
                        mThridAccountPauthListener.onSuccess(mFackBookId,mFackBookToken,name,url);
                    }
                }
            }
        };
    }


    public void faceBookLogin(ThridAccountPauthListener listener){
        mThridAccountPauthListener=listener;
        // Logging out first clears any current session, so each call starts a fresh login instead
        // of reusing a previous token.
        mLoginManage.logOut();
        mLoginManage.logInWithReadPermissions(mContext, Collections.emptyList());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(callbackManager!=null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(){
        if(mProfileTracker!=null){
            mProfileTracker.stopTracking();
        }


    }
}
