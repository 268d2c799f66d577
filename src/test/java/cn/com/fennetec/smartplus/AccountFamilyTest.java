package cn.com.fennetec.smartplus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordActivity;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordResetActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Account jobs from the app's start: sign in, its mistakes, forgot password, Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFamilyTest {

    @Before
    public void cloud() {
        CloudServer.start();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the app until the top screen is of the class given (at most ms milliseconds). */
    static void until(Start.Screens s, Class<?> screen, long ms) {
        for (long end = System.currentTimeMillis() + ms; !screen.isInstance(s.top()) && System.currentTimeMillis() < end; ) {
            s.settle(100);
        }
        assertTrue("on " + s.show(), screen.isInstance(s.top()));
    }

    /** The last verification code the SDK stand-in sent. */
    static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLLet");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("verification code")) return logs.get(i).msg.replaceAll(".*: ", "");
        }
        return null;
    }

    /** From the launcher to the sign-in page, as a new user. */
    static Start.Screens signInPage() {
        Start.Screens s = new Start.Screens(LoadingActivity.class);
        until(s, cn.com.fennetec.smartplus.activity.PrivacyActivity.class, 3000);
        s.tap(text(R.string.str_privacy_agree));
        s.settle(0);
        s.type(text(R.string.manual_input_txt), "ACME");
        s.tap(text(R.string.str_common_ok));
        until(s, AccountMainActivity.class, 1000);
        return s;
    }

    static void typeAccount(Start.Screens s, String account, String password) {
        assertTrue(s.type("account_view", account));
        assertTrue(s.type("password_view", password));
    }

    @Test
    public void signInWithAccountAndPassword() {
        Start.Screens s = signInPage();
        typeAccount(s, "tester@example.com", "test1234");
        assertTrue(s.tap(text(R.string.str_account_sign_in)));
        until(s, WelcomeHomePageActivity.class, 5000);
        assertEquals("tester@example.com", AppContents.getUserInfo().getUserName());
        assertNotNull(AppContents.getUserInfo().getSession());
    }

    @Test
    public void signInButtonWaitsForAnAccountAndWrongPasswordOffersReset() {
        Start.Screens s = signInPage();
        typeAccount(s, "", "test1234");
        assertFalse(s.find(s.root(), "btn_login").isEnabled());

        typeAccount(s, "tester@example.com", "wrong999");
        s.tap(text(R.string.str_account_sign_in));
        for (int i = 0; i < 50 && s.find(s.root(), text(R.string.str_trouble_logging_in)) == null; i++) s.settle(100);
        assertTrue(s.top() instanceof AccountMainActivity);
        assertTrue(s.tap(text(R.string.str_get_started)));
        until(s, AccountForgotPasswordActivity.class, 1000);
    }

    @Test
    public void forgotPasswordSendsCodeAndSetsNewPassword() {
        Start.Screens s = signInPage();
        s.tap(text(R.string.str_forgot_password_title));
        until(s, AccountForgotPasswordActivity.class, 1000);
        s.type(text(R.string.str_account_hint_account), "13800000000");
        s.tap(text(R.string.str_common_next));
        until(s, AccountForgotPasswordResetActivity.class, 1000);
        s.tap(text(R.string.str_send_verify_code));
        s.settle(1000);
        String code = lastCode();
        assertNotNull(code);

        String wrong = code.equals("000000") ? "111111" : "000000";
        s.type(text(R.string.str_account_hint_verify_code), wrong);
        s.type(text(R.string.str_input_new_password), "newpass1");
        s.type(text(R.string.str_input_new_password_again), "newpass1");
        s.tap(text(R.string.str_common_submit));
        s.settle(1000);
        assertTrue(s.top() instanceof AccountForgotPasswordResetActivity);

        s.type(wrong, code);
        s.tap(text(R.string.str_common_submit));
        until(s, AccountMainActivity.class, 3000);
        assertEquals(text(R.string.str_settings_safety_modify_password_success), ShadowToast.getTextOfLatestToast());

        typeAccount(s, "13800000000", "newpass1");
        s.tap(text(R.string.str_account_sign_in));
        until(s, WelcomeHomePageActivity.class, 5000);
        assertEquals(0, cn.com.broadlink.sdk.BLLet.Account.modifyPassword("newpass1", "test1234").getError());
    }

    @Test
    public void facebookSignInSignsInTheLocalProfile() {
        Start.Screens s = signInPage();
        assertTrue(s.tap(text(R.string.str_account_sign_in_facebook)));
        until(s, WelcomeHomePageActivity.class, 5000);
        assertNotNull(AppContents.getUserInfo().getSession());
        assertEquals(com.facebook.Profile.getCurrentProfile().getName(), AppContents.getUserInfo().getUserName());
    }
}
