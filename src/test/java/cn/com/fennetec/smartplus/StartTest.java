/*
 * Drives the app from its launcher through Start.Screens on Robolectric. One test takes a new user
 * from the privacy screen, through a company code, to the sign-in fragment. The other seeds a
 * stored session and checks that start-up reaches the welcome page.
 */
package cn.com.fennetec.smartplus;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.fennetec.smartplus.activity.CaptureCompanyActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.PrivacyActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.activity.account.fragment.LoginFragement;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher, as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads the label from the app's resources, so taps match the text the current resources show.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void newUserConsentsTypesCompanyCodeAndReachesSignIn() {
        // Building Screens opens the launch screen and settles once; settleUntil then runs the
        // looper in 100 ms steps for up to 10 000 ms until the privacy screen is on top.
        Start.Screens s = new Start.Screens(LoadingActivity.class);
        assertTrue(s.settleUntil(10000, PrivacyActivity.class));
        assertTrue(s.tap(text(R.string.str_privacy_agree)));
        // settle(0) makes one pass that follows any screen the tap started, so top() reflects the
        // tap.
        s.settle(0);
        assertTrue(s.top() instanceof CaptureCompanyActivity);

        // an empty code is refused: the scanner stays
        assertTrue(s.tap(text(R.string.str_common_ok)));
        s.settle(0);
        assertTrue(s.top() instanceof CaptureCompanyActivity);

        // The field is found by the manual-input text or hint; if that match is a container, its
        // first EditText gets the code.
        assertTrue(s.type(text(R.string.manual_input_txt), "ACME-01"));
        assertTrue(s.tap(text(R.string.str_common_ok)));
        s.settle(0);
        assertTrue(s.top() instanceof AccountMainActivity);
        Fragment shown = ((AccountMainActivity) s.top()).getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(shown instanceof LoginFragement);
        // The typed code must now be what the settings hold as the company shown.
        assertEquals("ACME-01", AppContents.getSettingInfo().getShowCompany());
    }

    @Test
    public void storedSessionWithoutFamiliesGoesThroughTheCloudCheckToTheWelcomePage() {
        // Resets the SDK accounts, the cloud server and the app's singletons before seeding, so
        // only the session below is stored.
        Start.freshWorld();
        ((EControlApplication) RuntimeEnvironment.getApplication()).init();
        // The settings are seeded before Screens is built, because open() launches the app on
        // whatever is stored at that moment.
        AppContents.getSettingInfo().setPrivacyenable(false, BuildConfig.VERSION_CODE);
        AppContents.getSettingInfo().setShowCompanyPage(true);
        AppContents.getUserInfo().login("user-start-1", "tester@example.com", null, "Tester", null,
                null, null, "session-1", 0, null, null, null);

        Start.Screens s = new Start.Screens(LoadingActivity.class);
        assertTrue(s.settleUntil(10000, WelcomeHomePageActivity.class));
    }
}
