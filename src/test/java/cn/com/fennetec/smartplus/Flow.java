/*
 * Shared steps other tests build on. signedInHome starts a fresh world and walks from the launcher
 * to the signed-in home page. servicesRun and await let the app's clock run until the background
 * services end or a chosen screen shows.
 */
package cn.com.fennetec.smartplus;

import org.robolectric.RuntimeEnvironment;

import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.PrivacyActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.start.Start;

/** Shared steps through the app's own screens. */
public class Flow {

    /**
     * Resolves a string resource through the Robolectric application, so taps match the text the
     * app shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * From the launcher: privacy consent, company code, sign in as the simulated account, "Start my smart home"
     * (creates the default family in the cloud stand-in, if the account has none there yet): stands on
     * HomePageActivity showing the family.
     */
    public static Start.Screens signedInHome() {
        // A fresh world on every call, so sign-in always begins at the launcher.
        Start.freshWorld();
        Start.Screens s = new Start.Screens(LoadingActivity.class);
        s.settleUntil(10000, PrivacyActivity.class);
        s.tap(text(R.string.str_privacy_agree));
        s.settle(0);
        s.type(text(R.string.manual_input_txt), "ACME");
        s.tap(text(R.string.str_common_ok));
        s.settle(0);
        s.type("account_view", "tester@example.com");
        s.type("password_view", "test1234");
        s.tap("btn_login");
        s.settleUntil(10000, WelcomeHomePageActivity.class, HomePageActivity.class);
        // Sign-in ends on one of two screens; the welcome page comes only when the account has no
        // family in the cloud.
        if (s.top() instanceof WelcomeHomePageActivity) { // no family in the cloud yet
            s.tap("btn_start_smart_home");
            s.settleUntil(10000, HomePageActivity.class);
        }
        s.settle(700); // the home page shows the family after 600 ms
        return s;
    }

    /** Lets the services the app started (the home page's SDK update service) run to their end, at most 5 s. */
    public static void servicesRun(Start.Screens s) {
        // At most 50 rounds of 100 ms, ending early once no service is running.
        for (int i = 0; i < 50 && s.servicesRunning(); i++) {
            s.settle(100);
        }
    }

    /** Lets the app run until one of the screens shows, at most {@code ms}; true if one does. */
    public static boolean await(Start.Screens s, long ms, Class<?>... screens) {
        return s.settleUntil(ms, screens);
    }
}
