package cn.com.fennetec.smartplus;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.GestureUnlockActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.set.AccountAndSecurityActivity;
import cn.com.fennetec.smartplus.activity.set.SystemSetActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The signed-in start, the home page and its fragments, the landscape control centre and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void cloud() {
        CloudServer.stop(); // each test begins with an empty cloud
        CloudServer.start();
    }

    private static String text(Start.Screens s, String id) {
        return ((TextView) s.find(s.root(), id)).getText().toString();
    }

    @Test
    public void signInWithoutFamiliesCreatesTheDefaultFamilyAndShowsHome() {
        Start.Screens s = Flow.signedInHome();
        assertTrue(s.top() instanceof HomePageActivity);
        String name = text(s, "family_name_view");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_defalut_family_name), name);
        assertEquals(name, HomePageActivity.mBlFamilyInfo.getName());
        assertNotNull(CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()));
    }

    @Test
    public void nextStartGoesStraightHomeFromLocalDataOrThroughTheGestureLock() {
        Flow.signedInHome();
        Start.Screens again = new Start.Screens(LoadingActivity.class);
        assertTrue(Flow.await(again, 5000, HomePageActivity.class));

        AppContents.getSettingInfo().setGesturePassword("0124");
        Start.Screens locked = new Start.Screens(LoadingActivity.class);
        assertTrue(Flow.await(locked, 5000, GestureUnlockActivity.class));
    }

    @Test
    public void mePageOpensFamiliesAccountAndSettings() {
        Start.Screens s = Flow.signedInHome();
        assertTrue(s.tap("me_layout"));
        s.settle(500);
        assertEquals(HomePageActivity.mBlFamilyInfo.getName(), text(s, "btn_my_place_str"));
        assertTrue(s.tap("btn_my_place"));
        s.settle(0);
        assertTrue(s.top() instanceof MyFamilyListActivity);
        assertEquals(HomePageActivity.mBlFamilyInfo.getName(), text(s, "fiamily_name_view"));
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(s.tap("top_layout"));
        s.settle(500);
        assertTrue(s.top() instanceof AccountAndSecurityActivity);
        assertEquals("tester@example.com", text(s, "email_address_tv"));
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(s.tap("btn_setting"));
        s.settle(0);
        assertTrue(s.top() instanceof SystemSetActivity);
    }
}
