package cn.com.fennetec.smartplus;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The signed-in start, the home page and its fragments, the landscape control centre and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void cloud() {
        CloudServer.stop(); // each test begins with an empty cloud
        CloudServer.start();
    }

    @Test
    public void signInWithoutFamiliesCreatesTheDefaultFamilyAndShowsHome() {
        Start.Screens s = Flow.signedInHome();
        assertTrue(s.top() instanceof HomePageActivity);
        String name = ((TextView) s.find(s.root(), "family_name_view")).getText().toString();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_defalut_family_name), name);
        assertEquals(name, HomePageActivity.mBlFamilyInfo.getName());
        assertTrue(CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()) != null);
    }
}
