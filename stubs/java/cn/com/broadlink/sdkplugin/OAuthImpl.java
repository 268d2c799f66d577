// Stand-in for the SDK plugin's OAuth worker, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdkplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Holds the state BLOAuth fills in and opens the authorize page in a browser. The page answers
 * through a VIEW intent that BLOAuth.handleOpenURL reads. When the system property
 * "smartplus.cloud" is set, the page is taken from that host (this machine's cloud stand-in)
 * instead of the environment-based base URL.
 */
final class OAuthImpl {

    Context context;
    String environment;
    String accessToken;
    int expiresIn;

    static final class OAuthEndpoints {
        static String baseUrl;
    }

    Boolean authorize(String platform, String platformName) {
        if (context == null || platform == null) {
            return false;
        }
        String cloud = System.getProperty("smartplus.cloud");
        String base = cloud != null ? cloud + "/oauth" : OAuthEndpoints.baseUrl;
        Uri uri = Uri.parse(base + "/authorize").buildUpon()
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("name", platformName == null ? "" : platformName)
                .appendQueryParameter("redirect_uri", context.getPackageName() + "://oauth")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
