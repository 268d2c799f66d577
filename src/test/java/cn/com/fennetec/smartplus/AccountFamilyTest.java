/*
 * Drives the app end to end under Robolectric through Start.Screens, asserting on the screens
 * reached, the text shown, toasts, and the stored account and family data. The static helpers
 * build on each other. signInPage opens the sign-in page as a new user, while home, accountPage
 * and myFamilies navigate a signed-in session taken from Flow.signedInHome. Controls are found by
 * their shown text, resolved through text, or by view ID name, and results are cross-checked
 * against BLLet.Account calls and CloudServer data. Verification codes are read back from the
 * BLLet log through lastCode.
 */
package cn.com.fennetec.smartplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import android.widget.ListView;
import com.alibaba.fastjson.JSONObject;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.AccountEmailEditActivity;
import cn.com.fennetec.smartplus.activity.AccountEmailShowActivity;
import cn.com.fennetec.smartplus.activity.AccountEmailVerifyActivity;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordActivity;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordResetActivity;
import cn.com.fennetec.smartplus.activity.AccountPasswordChangeActivity;
import cn.com.fennetec.smartplus.activity.AccountPhoneEditActivity;
import cn.com.fennetec.smartplus.activity.AccountPhoneShowActivity;
import cn.com.fennetec.smartplus.activity.AccountPhoneVerifyActivity;
import cn.com.fennetec.smartplus.activity.DestoryDataVFCodeActivity;
import cn.com.fennetec.smartplus.activity.GestureUnlockActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.set.AccountAndSecurityActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.CountrySelectActivity;
import cn.com.fennetec.smartplus.activity.CropActivity;
import cn.com.fennetec.smartplus.activity.SelectCountryActivity;
import cn.com.fennetec.smartplus.activity.FamilyCreateNameActivity;
import cn.com.fennetec.smartplus.activity.FamilyQrActivity;
import cn.com.fennetec.smartplus.activity.FamilyAddByQrActivity;
import cn.com.fennetec.smartplus.activity.FamilyNumActivity;
import cn.com.fennetec.smartplus.activity.FamilyNumEditActivity;
import cn.com.fennetec.smartplus.activity.family.FamilyAddScanQrActivity;
import cn.com.fennetec.smartplus.activity.family.FamilyInfoJoinActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.set.FamilySetActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs from the app's start: sign in and out, mistakes, forgot password, Facebook, details, unlock pattern, deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountFamilyTest {

    /**
     * JUnit runs this before every test, so no test depends on another's changes.
     */
    @Before
    public void world() {
        Start.freshWorld(); // accounts as shipped: a test may change the password or delete the account
    }

    static String text(int id) {
        // Resolves a string resource in the current configuration, so controls are found by the
        // same text the app displays.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the app until the top screen is of the class given (at most ms milliseconds). */
    static void until(Start.Screens s, Class<?> screen, long ms) {
        // Polls in 100 ms settle steps until the top screen is an instance of the class or the
        // wall-clock deadline passes. The failure message holds s.show() to tell where the run
        // ended.
        for (long end = System.currentTimeMillis() + ms; !screen.isInstance(s.top()) && System.currentTimeMillis() < end; ) {
            s.settle(100);
        }
        assertTrue("on " + s.show(), screen.isInstance(s.top()));
    }

    /** The last verification code the SDK stand-in sent. */
    static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLLet");
        // Scans the BLLet tag newest first and keeps the text after the last colon and space,
        // since the greedy pattern swallows everything before it. With no such entry it returns
        // null.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("verification code")) return logs.get(i).msg.replaceAll(".*: ", "");
        }
        return null;
    }

    /** From the launcher to the sign-in page, as a new user. */
    static Start.Screens signInPage() {
        Start.Screens s = new Start.Screens(LoadingActivity.class);
        // The privacy screen comes first for a new user. After agreeing, a name is typed into the
        // manual entry field and confirmed before the sign-in page appears.
        until(s, cn.com.fennetec.smartplus.activity.PrivacyActivity.class, 3000);
        s.tap(text(R.string.str_privacy_agree));
        s.settle(0);
        s.type(text(R.string.manual_input_txt), "ACME");
        s.tap(text(R.string.str_common_ok));
        until(s, AccountMainActivity.class, 1000);
        return s;
    }

    static void typeAccount(Start.Screens s, String account, String password) {
        // Both fields must be found by their IDs, otherwise the test fails here.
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
        // With an empty account the sign-in button stays disabled.
        assertFalse(s.find(s.root(), "btn_login").isEnabled());

        typeAccount(s, "tester@example.com", "wrong999");
        s.tap(text(R.string.str_account_sign_in));
        // A wrong password keeps the sign-in page open, so the loop waits up to 50 steps of 100 ms
        // for the trouble-logging-in text instead of a new screen. Its get-started control then
        // leads to the forgot-password flow.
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

        // Picks a code that surely differs from the real one: 111111 when the real code is 000000,
        // else 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        s.type(text(R.string.str_account_hint_verify_code), wrong);
        s.type(text(R.string.str_input_new_password), "newpass1");
        s.type(text(R.string.str_input_new_password_again), "newpass1");
        s.tap(text(R.string.str_common_submit));
        s.settle(1000);
        // The wrong code leaves the reset page in place.
        assertTrue(s.top() instanceof AccountForgotPasswordResetActivity);

        // The code field is now found by the wrong code it shows, and it receives the real one.
        s.type(wrong, code);
        s.tap(text(R.string.str_common_submit));
        until(s, AccountMainActivity.class, 3000);
        // Success returns to the sign-in page with a toast, and the new password then signs in.
        assertEquals(text(R.string.str_settings_safety_modify_password_success), ShadowToast.getTextOfLatestToast());

        typeAccount(s, "13800000000", "newpass1");
        s.tap(text(R.string.str_account_sign_in));
        until(s, WelcomeHomePageActivity.class, 5000);
    }

    @Test
    public void facebookSignInSignsInTheLocalProfile() {
        Start.Screens s = signInPage();
        assertTrue(s.tap(text(R.string.str_account_sign_in_facebook)));
        until(s, WelcomeHomePageActivity.class, 5000);
        assertNotNull(AppContents.getUserInfo().getSession());
        // The expected name is read from the smartplus.facebook.name property, falling back to the
        // device model.
        String name = System.getProperty("smartplus.facebook.name", android.os.Build.MODEL);
        assertEquals(name, AppContents.getUserInfo().getUserName());
        s.tap("btn_start_smart_home");
        until(s, HomePageActivity.class, 5000);
        s.tap(text(R.string.str_tab_me));
        s.settle(0);
        assertEquals(s.show(), name, shown(s, "nickname_view")); // the new account is named as the profile
    }

    /** The signed-in home page (the shared fixture, waiting longer on a cold start). */
    static Start.Screens home() {
        Start.Screens s = Flow.signedInHome();
        // started is true when the fixture is already past the sign-in page. Otherwise the start
        // button on the welcome page is tapped, and tapped again while tap returns false.
        boolean started = !(s.top() instanceof AccountMainActivity); // the fixture went on from the welcome page
        // Waits up to 60 steps of 100 ms for the home page.
        for (int i = 0; i < 60 && !(s.top() instanceof HomePageActivity); i++) {
            if (!started && s.top() instanceof WelcomeHomePageActivity) started = s.tap("btn_start_smart_home");
            s.settle(100);
        }
        assertTrue(s.show(), s.top() instanceof HomePageActivity);
        return s;
    }

    /** Home, Me, the account row: the account and security page. */
    static Start.Screens accountPage() {
        Start.Screens s = home();
        s.tap(text(R.string.str_tab_me));
        s.settle(0);
        s.tap("top_layout");
        until(s, AccountAndSecurityActivity.class, 2000);
        return s;
    }

    static String shown(Start.Screens s, String id) {
        // String.valueOf turns the TextView's CharSequence into a String for assertEquals.
        return String.valueOf(((TextView) s.find(s.root(), id)).getText());
    }

    /** Draws an unlock pattern through the points given (0-8, row by row) on the pattern view. */
    static void draw(Start.Screens s, String points) {
        View v = s.find(s.root(), "password_lock");
        // The view is treated as a centred 3x3 grid of square cells sized by its shorter side, and
        // point i sits at column i % 3 and row i / 3. Example: a 600x900 view gives 200 px cells
        // with the grid starting 150 px down, so point 4 is at (300, 450).
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < points.length(); k++) {
            int i = points.charAt(k) - '0';
            float x = (v.getWidth() - 3 * cell) / 2 + cell * (i % 3 + 0.5f);
            float y = (v.getHeight() - 3 * cell) / 2 + cell * (i / 3 + 0.5f);
            // All events share one timestamp: the first point presses, the rest move, and the last
            // one also lifts.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (k == points.length() - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        // The pause lets the view react to the finished pattern.
        s.settle(300);
    }

    @Test
    public void signOutReturnsToSignIn() {
        Start.Screens s = accountPage();
        // The sign-out is confirmed in a dialog, after which the session must be empty.
        s.tap(text(R.string.str_account_sign_out));
        s.tap(text(R.string.str_common_sure));
        until(s, AccountMainActivity.class, 2000);
        assertTrue(android.text.TextUtils.isEmpty(AppContents.getUserInfo().getSession()));
    }

    @Test
    public void accountDetailsNicknameGenderAndPassword() {
        Start.Screens s = accountPage();
        s.tap(text(R.string.str_account_nickname));
        s.settle(0);
        // Each detail change is checked on the page. The nickname is checked again through a fresh
        // BLLet.Account login.
        s.type("nick_name_text", "Neo");
        s.tap(text(R.string.str_common_save));
        until(s, AccountAndSecurityActivity.class, 2000);
        assertEquals("Neo", shown(s, "user_nick_view"));

        s.tap(text(R.string.str_account_gender));
        s.settle(0);
        s.tap(text(R.string.sex_female));
        s.settle(1000);
        assertEquals(text(R.string.sex_female), shown(s, "user_gender_view"));
        assertEquals("Neo", BLLet.Account.login("tester@example.com", "test1234").getNickname());

        s.tap(text(R.string.str_settings_safety_modify_password));
        until(s, AccountPasswordChangeActivity.class, 1000);
        s.type("old_password_view", "test1234");
        s.type("new_password_view", "abcdef12");
        // Mismatched new passwords must raise the verify-password toast. The matching pair then
        // saves, and the new password logs in with error 0.
        s.type("new_password_again_view", "abcdef13");
        s.tap(text(R.string.str_common_next));
        s.settle(500);
        assertEquals(text(R.string.str_account_err_password_verify), ShadowToast.getTextOfLatestToast());
        s.type("new_password_again_view", "abcdef12");
        s.tap(text(R.string.str_common_next));
        until(s, AccountAndSecurityActivity.class, 4000);
        assertEquals(0, BLLet.Account.login("tester@example.com", "abcdef12").getError());
    }

    @Test
    public void emailAndPhoneChangedWithTheirCodesAWrongCodeRefused() {
        Start.Screens s = accountPage();
        s.settle(500); // the bound phone and email looked up
        s.tap("email_address_layout");
        until(s, AccountEmailShowActivity.class, 1000);
        // Binding starts with a dialog that asks for the current password.
        s.tap("btn_bind");
        s.type(text(R.string.str_settings_safety_original_phone_password), "test1234");
        s.tap(text(R.string.str_common_sure));
        until(s, AccountEmailEditActivity.class, 2000);
        s.type("email_address_view", "neo@example.com");
        s.tap("title_right_button");
        until(s, AccountEmailVerifyActivity.class, 2000);
        String code = lastCode();
        // A wrong code keeps the verify page open. The real code returns to the email page, which
        // shows the new address, and that address works for login.
        s.type("code_view", code.equals("000000") ? "111111" : "000000");
        s.tap("title_right_button");
        s.settle(500);
        assertTrue(s.top() instanceof AccountEmailVerifyActivity);
        s.type("code_view", code);
        s.tap("title_right_button");
        until(s, AccountEmailShowActivity.class, 3000);
        assertEquals(text(R.string.str_settings_safety_email) + ":neo@example.com", shown(s, "email_tv"));
        assertEquals(0, BLLet.Account.login("neo@example.com", "test1234").getError());

        s.top().onBackPressed();
        until(s, AccountAndSecurityActivity.class, 1000);
        s.settle(500);
        s.tap("phone_num_layout");
        until(s, AccountPhoneShowActivity.class, 1000);
        s.tap("btn_bind_phone");
        s.type(text(R.string.str_settings_safety_original_phone_password), "test1234");
        s.tap(text(R.string.str_common_sure));
        until(s, AccountPhoneEditActivity.class, 2000);
        s.tap("select_country");
        until(s, SelectCountryActivity.class, 1000);
        // The country row is matched by its full text: the name and the dial code separated by two
        // spaces.
        s.tap("Argentina  +54");
        until(s, AccountPhoneEditActivity.class, 1000);
        assertEquals("Argentina", shown(s, "country_view"));
        s.type("phone_view", "13900000000");
        s.tap("title_right_button");
        // The confirm dialog that follows the phone number must be accepted before the code page
        // opens.
        s.tap(text(R.string.str_common_ok));
        until(s, AccountPhoneVerifyActivity.class, 2000);
        s.type("input_verifycode_view", lastCode());
        s.tap("btn_submit");
        until(s, AccountPhoneShowActivity.class, 3000);
        assertEquals(0, BLLet.Account.login("13900000000", "test1234").getError());
        // The chosen country code must be stored with the phone number.
        assertEquals("+54", BLLet.Account.getUserPhoneAndEmail().getCountrycode());
    }

    static DatePicker picker(View v) {
        // Depth-first search for the first DatePicker in a view tree, returning null when there is
        // none.
        if (v instanceof DatePicker) return (DatePicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void iconPickedAndCroppedBirthdayChosen() throws Exception {
        Start.Screens s = accountPage();
        // A 320x240 PNG is written to the cache directory as the photo handed back as picked.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        s.tap("set_user_layout");
        s.tap(text(R.string.str_common_choose_from_photos));
        // The gallery request started for result is taken from the activity, checked to be
        // ACTION_PICK, and answered with RESULT_OK and the file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(s.top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(s.top()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked))); // the gallery's answer
        until(s, CropActivity.class, 1000);
        // Saving the crop must return to the account page and leave an icon path that is a file
        // Uri of an existing file.
        s.tap("btn_save");
        until(s, AccountAndSecurityActivity.class, 1000);
        s.settle(1000);
        String icon = AppContents.getUserInfo().getUserIconPath();
        assertTrue(icon, icon.startsWith("file://") && new File(Uri.parse(icon).getPath()).isFile());

        s.tap("birthday_layout");
        assertNotNull(s.show(), s.find(s.root(), "1990")); // the year column shows the stored year
        // DatePicker months count from 0, so 4 is May and the page shows 1985-05-15. The account
        // stores the date with a midnight time.
        picker(s.root()).updateDate(1985, 4, 15);
        s.tap(text(android.R.string.ok));
        s.settle(1000);
        assertEquals("1985-05-15", shown(s, "user_birthday_view"));
        assertEquals("1985-05-15 00:00:00", BLLet.Account.login("tester@example.com", "test1234").getBirthday());
    }

    @Test
    public void unlockPatternSetThenAskedAtTheNextStart() {
        Start.Screens s = accountPage();
        s.tap(text(R.string.str_account_gesture));
        s.settle(0);
        // The unlock pattern is drawn twice. The first pair differs, so the refusal dialog is
        // confirmed; the matching pair then saves, and the page offers a modify entry.
        draw(s, "0124");
        draw(s, "0125"); // a different second pattern is refused
        assertTrue(s.tap(text(R.string.str_common_sure)));
        s.settle(0);
        draw(s, "0124");
        draw(s, "0124");
        until(s, AccountAndSecurityActivity.class, 3000);
        assertTrue(s.find(s.root(), "modify_gesture_password") != null);

        // A second Screens opens the app again from LoadingActivity. It must ask for the pattern
        // and let the right one through.
        Start.Screens next = new Start.Screens(LoadingActivity.class);
        until(next, GestureUnlockActivity.class, 4000);
        draw(next, "0124");
        next.settle(1000);
        assertFalse(next.top() instanceof GestureUnlockActivity);
    }

    @Test
    public void deleteAccountWithItsVerificationCode() {
        Start.Screens s = accountPage();
        s.tap(text(R.string.privacy_destorydata_title));
        s.settle(0);
        // The first confirmation opens the code page. The same title and confirmation then submit
        // the code, after which login must fail with -1006 instead of 0.
        s.tap(text(R.string.privacy_destorydata_sure2));
        until(s, DestoryDataVFCodeActivity.class, 2000);
        s.type(text(R.string.str_account_hint_verify_code), lastCode());
        s.tap(text(R.string.privacy_destorydata_title));
        s.tap(text(R.string.privacy_destorydata_sure2));
        until(s, AccountMainActivity.class, 4000);
        assertEquals(-1006, BLLet.Account.login("tester@example.com", "test1234").getError());
    }

    /** Home, Me, My families. */
    static void myFamilies(Start.Screens s) {
        s.tap(text(R.string.str_tab_me));
        s.settle(0);
        s.tap("btn_my_place");
        until(s, MyFamilyListActivity.class, 2000);
    }

    /** From the family list: "+", Create family, the name typed, saved; back on the home page. */
    static void createFamily(Start.Screens s, String name) {
        // Ends on the home page, so callers open My families again to see the list.
        s.tap("title_right_button");
        s.settle(0);
        s.tap(text(R.string.str_create_family));
        until(s, FamilyCreateNameActivity.class, 1000);
        s.type("family_name_view", name);
        s.tap("btn_save");
        until(s, HomePageActivity.class, 4000);
    }

    @Test
    public void createFamilyNeedsANameAndJoinsTheList() {
        Start.Screens s = home();
        myFamilies(s);
        s.tap("title_right_button");
        s.settle(0);
        s.tap(text(R.string.str_create_family));
        until(s, FamilyCreateNameActivity.class, 1000);
        // Saving without a name shows the enter-place-name toast and stays on the page, so back
        // leaves it before a named family is made.
        s.tap("btn_save");
        s.settle(0);
        assertEquals(text(R.string.str_settings_enter_place_name), ShadowToast.getTextOfLatestToast());
        s.top().onBackPressed();
        s.settle(0);

        createFamily(s, "Beach house");
        myFamilies(s);
        s.settle(1000);
        assertNotNull(s.show(), s.find(s.root(), "Beach house"));
    }

    @Test
    public void familySwitchedRenamedPlacedAndDeleted() {
        Start.Screens s = home();
        myFamilies(s);
        createFamily(s, "Beach house");
        s.tap("drawer_layout"); // the family list of the home page
        // Choosing the family in the drawer makes it current. Its ID is then read from
        // HomePageActivity.mBlFamilyInfo for the server checks.
        s.tap("Beach house");
        s.settle(700);
        assertEquals("Beach house", shown(s, "family_name_view"));
        String id = HomePageActivity.mBlFamilyInfo.getFamilyId();

        myFamilies(s);
        s.tap("Beach house");
        until(s, FamilySetActivity.class, 2000);
        s.tap("family_qr_layout");
        until(s, FamilyQrActivity.class, 1000);
        // The name is changed on the QR page and saved with the title button.
        s.type("family_name_view", "Sea house");
        s.tap("title_right_button");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_family_address");
        until(s, CountrySelectActivity.class, 1000);
        s.settle(500);
        s.tap("China");
        s.tap("Beijing");
        until(s, FamilySetActivity.class, 2000);
        assertEquals("China Beijing", shown(s, "country_view"));
        // The server's family record must hold the new name and a location containing BJ.
        JSONObject info = CloudServer.start().getData().getFamilyData(id).getJSONObject("familyinfo");
        assertEquals("Sea house", info.getString("name"));
        assertTrue(info.getString("location"), info.getString("location").contains("BJ"));

        s.top().onBackPressed();
        s.settle(0);
        until(s, MyFamilyListActivity.class, 1000);
        ListView list = (ListView) s.find(s.root(), "listview");
        View row = (View) s.find(s.root(), "Sea house").getParent();
        // The list's long-click listener is called directly with the row holding the family name
        // and its list position. This opens the delete choice, which is then confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        s.tap(text(R.string.str_common_delete));
        s.tap(text(R.string.str_common_sure));
        s.settle(1500);
        assertNull(s.find(s.root(), "Sea house"));
        // The family must be gone from both the list and the server.
        assertNull(CloudServer.start().getData().getFamilyData(id));
    }

    static final String GUEST = "9a8b7c6d5e4f30211203f4e5d6c7b8a9"; // guest@example.com of stubs/sdk-devices.json

    @Test
    public void familyJoinedByTypingItsCodeAWrongCodeJoinsNothing() {
        Start.Screens s = home();
        String code = CloudServer.start().getData().addFamily(GUEST, "Guest home", 1); // the code is the family id
        myFamilies(s);
        s.tap("title_right_button");
        s.settle(0);
        s.tap(text(R.string.str_join_family));
        until(s, FamilyAddScanQrActivity.class, 1000);
        s.tap("title_right_button"); // enter an invitation code
        until(s, FamilyAddByQrActivity.class, 1000);
        // An unknown code keeps the entry page open. The real code shows the family, and joining
        // adds the signed-in user to its members.
        s.type("code_input_text", "nosuchcode");
        s.tap("btn_save");
        s.settle(1000);
        assertTrue(s.top() instanceof FamilyAddByQrActivity);

        s.type("code_input_text", code);
        s.tap("btn_save");
        until(s, FamilyInfoJoinActivity.class, 2000);
        assertEquals("Guest home", shown(s, "family_name_view"));
        s.tap("btn_join");
        until(s, HomePageActivity.class, 4000);
        assertTrue(CloudServer.start().getData().getMembers(code).contains(AppContents.getUserInfo().getUserId()));
    }

    @Test
    public void familyMembersListedAndOneRemoved() {
        Start.Screens s = home();
        String id = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // The guest is added on the server before the members page opens.
        CloudServer.start().getData().addMember(id, GUEST);
        myFamilies(s);
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_family_num");
        until(s, FamilyNumActivity.class, 2000);
        assertNotNull(s.find(s.root(), "Guest"));
        assertEquals("Tester", shown(s, "num_list_view")); // the administrators
        s.tap("btn_num_manager");
        until(s, FamilyNumEditActivity.class, 1000);
        s.tap("Tester"); // oneself cannot be chosen
        assertNull(s.find(s.root(), "edit_layout")); // the delete bar stays hidden
        // Choosing the guest and deleting returns to the members page without the guest, and the
        // server no longer lists it.
        s.tap("Guest");
        s.tap(text(R.string.str_common_delete));
        until(s, FamilyNumActivity.class, 2000);
        assertNull(s.find(s.root(), "Guest"));
        assertFalse(CloudServer.start().getData().getMembers(id).contains(GUEST));
    }
}
