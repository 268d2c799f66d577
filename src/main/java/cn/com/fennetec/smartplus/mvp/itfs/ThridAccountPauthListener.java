/*
 * Callback that receives an open ID, token, display name and icon URL on success.
 */
package cn.com.fennetec.smartplus.mvp.itfs;

public interface ThridAccountPauthListener {
    void onSuccess(String openID, String token, String name, String iconUrl);
}
