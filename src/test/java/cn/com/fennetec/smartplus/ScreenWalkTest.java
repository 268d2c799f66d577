/*
 * Walks the app's first screens in Robolectric with native graphics: LoadingActivity, the privacy
 * page, the company code and sign-in forms, the welcome page, the home page's tabs, a device page
 * and back, and finally the device scanner. Each step touches a control by its text or id name,
 * then asserts that the expected activity or page appears. shown and check walk the view tree of
 * the showing screen and fail on any control of zero size, or one lying outside the window or
 * under the status bar.
 */
package cn.com.fennetec.smartplus;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.com.fennetec.smartplus.activity.CaptureCompanyActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.PrivacyActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The first screens on a phone of 360 × 740 dp, laid out and drawn as the phone does: each control and text they show
 * has a size and lies on the screen below the status bar, and a finger's touch on a control reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest {

    private Start.Screens s;

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstScreensShowEachControlOnTheScreenAndTakeTouches() {
        Start.freshWorld();
        s = new Start.Screens(LoadingActivity.class);
        assertTrue(s.settleUntil(10000, PrivacyActivity.class));
        touch(text(R.string.str_privacy_agree), CaptureCompanyActivity.class);
        s.type(text(R.string.manual_input_txt), "ACME");
        touch(text(R.string.str_common_ok), AccountMainActivity.class);
        s.type("account_view", "tester@example.com");
        s.type("password_view", "test1234");
        touch("btn_login", WelcomeHomePageActivity.class);
        touch("btn_start_smart_home", HomePageActivity.class);
        s.settle(700); // the home page shows the family after 600 ms
        shown("HomePageFragment");
        touch("scene_layout", "SceneHomeFragment");
        touch("me_layout", "MeHomeFragment");
        touch("dev_layout", "FamilyDeviceListFragment");
        touch("S1 security kit", AddModuleCommActivity.class);
        shown(AddModuleCommActivity.class.getSimpleName());
        // Back from the device page returns to the home activity, so the home tab is touched again
        // before the add button.
        s.back();
        s.settle(300);
        touch("home_layout", "HomePageFragment");
        touch("btn_add_type_dict_btn", CaptureDeviceActivity.class);
        shown(CaptureDeviceActivity.class.getSimpleName());
    }

    /** The control shows on the screen, a finger down and up on its middle reaches it, and the screen then shows. */
    private void touch(String key, Class<?> next) {
        // The current top screen is checked before the touch, so every screen of the walk is
        // checked before it is left.
        shown(s.top().getClass().getSimpleName());
        // The fractions pick the middle of the control; the assertion message names the key that
        // could not be reached.
        assertTrue(key, s.drag(key, new float[]{0.5f, 0.5f}));
        // Waits up to 10000 for the next activity; the message names both the key and the expected
        // class.
        assertTrue(key + " opens " + next.getSimpleName(), s.settleUntil(10000, next));
    }

    /** As above, for a page of the home screen. */
    private void touch(String key, String page) {
        assertTrue(key, s.drag(key, new float[]{0.5f, 0.5f}));
        // Pages switch within the home activity, so a fixed 500 settle stands in for waiting on an
        // activity.
        s.settle(500);
        // The page name must appear in the first line of the text that s.show() returns.
        assertTrue(key + " shows " + page, s.show().split("\n")[0].contains(page));
        shown(page);
    }

    /** Each control and text of the showing screen has a size and lies on it, below the status bar. */
    private void shown(String screen) {
        s.settle(300);
        View root = s.root();
        // The status bar height comes from the platform dimen, looked up by name.
        int bar = root.getResources().getDimensionPixelSize(
                root.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        View window = root.getRootView();
        // The bar is excluded only when the root is the top activity's decor view; any other root
        // is checked against the whole window. With a 24 px bar, a control at y 10 in the decor
        // view fails, and one at y 24 passes.
        check(root, new Rect(0, root == s.top().getWindow().getDecorView() ? bar : 0, window.getWidth(), window.getHeight()), screen);
    }

    private void check(View v, Rect screen, String name) {
        // Invisible and gone views are skipped together with everything under them.
        if (v.getVisibility() != View.VISIBLE) return;
        // A clickable, enabled button counts even with empty text; a plain TextView counts only
        // when it has text.
        boolean control = (v.isClickable() && v.isEnabled()) || v instanceof EditText || v instanceof AdapterView
                || v instanceof PtrFrameLayout || (v instanceof TextView && ((TextView) v).getText().length() > 0);
        if (control) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            String what = name + ": " + v.getClass().getSimpleName() + " #" + Start.Screens.idName(v)
                    + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
            // Zero width or height fails first, before the position check.
            if (v.getWidth() == 0 || v.getHeight() == 0) fail(what + " is 0 px");
            // Rect.contains counts the edges as inside. On a 1080 × 2220 px window, a control at x
            // 1000 with width 100 ends at 1100 and fails.
            if (!screen.contains(new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()))) {
                fail(what + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " is off the screen or under its status bar: " + screen);
            }
        }
        // what a list, a scroll view or a pull-to-refresh frame holds may lie outside it until it is scrolled or pulled
        boolean holds = v instanceof AdapterView || v instanceof ScrollView || v instanceof HorizontalScrollView
                || v instanceof PtrFrameLayout || v instanceof android.support.v7.widget.RecyclerView
                || v instanceof android.support.v4.view.ViewPager;
        // Children of scrolling or paging containers are not checked; the container itself is
        // checked when it counts as a control.
        if (v instanceof ViewGroup && !holds) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) check(((ViewGroup) v).getChildAt(i), screen, name);
        }
    }
}
