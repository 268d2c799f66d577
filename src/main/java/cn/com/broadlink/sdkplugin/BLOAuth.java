/*
 * Static entry point for an OAuth flow, with one shared OAuthImpl that holds the context, server
 * environment, token and expiry. init must run first, since authorize and handleOpenURL use the
 * shared instance without a null check. handleOpenURL reads the token and expiry from the query of
 * a VIEW intent's URI and copies them into both the shared instance and the returned result.
 */
package cn.com.broadlink.sdkplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.broadlink.sdkplugin.result.BLOauthResult;

public final class BLOAuth {
  private static OAuthImpl mOAuthImpl = null;

  private BLOAuth() {
  }

  public static void init(Context context, String serverEnvironment) {
    if (mOAuthImpl == null) {
      mOAuthImpl = new OAuthImpl();
    }
    mOAuthImpl.context = context;
    mOAuthImpl.environment = serverEnvironment;
    String baseUrl = String.format("https://%soauth.vendor.example", serverEnvironment);
    if (!TextUtils.isEmpty(baseUrl)) {
      OAuthImpl.OAuthEndpoints.baseUrl = baseUrl;
    }
  }

  public static Boolean authorize(String platform, String platformName) {
    return mOAuthImpl.authorize(platform, platformName);
  }

  public static BLOauthResult handleOpenURL(Intent intent) {
    OAuthImpl oAuthImpl = mOAuthImpl;
    BLOauthResult result;
    // A null intent, or any action other than VIEW, yields null.
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri data = intent.getData();
      // The token is stored on the shared instance even when expires_in is absent.
      oAuthImpl.accessToken = data.getQueryParameter("access_token");
      String expiresIn = data.getQueryParameter("expires_in");
      result = new BLOauthResult();
      if (oAuthImpl.accessToken != null && expiresIn != null) {
        // Integer.parseInt throws NumberFormatException unless expires_in is a decimal integer,
        // e.g. "7200" gives 7200.
        oAuthImpl.expiresIn = Integer.parseInt(expiresIn);
        result.setError(0);
        result.setMsg("success");
        result.setAccessToken(oAuthImpl.accessToken);
        result.setExpires_in(oAuthImpl.expiresIn);
      } else if (data.getQueryParameter("cancel") != null) {
        result.setError(-3116);
        result.setMsg("The user is deauthorized");
      }
    } else {
      result = null;
    }
    return result;
  }
}
