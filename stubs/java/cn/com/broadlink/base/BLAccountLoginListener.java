// Stand-in for the device SDK's login listener, written from the app's callers (not the vendor's code).
package cn.com.broadlink.base;

/** Told about every successful login (remote or local) so it can keep the user id and session. */
public interface BLAccountLoginListener {
    void onLogin(BLLoginResult result);
}
