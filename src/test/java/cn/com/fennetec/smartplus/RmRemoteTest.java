package cn.com.fennetec.smartplus;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCloudAcMatch2Activity;
import cn.com.fennetec.smartplus.activity.rm.RMTVMatchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTemplateListActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The RM hub's remotes (air conditioners, TV), opened as the home page opens the hub. */
@RunWith(RobolectricTestRunner.class)
public class RmRemoteTest {

    private static final String USER = "5e6d7c8b9a0f1e2d3c4b5a6978877665";

    private static final String RM_DID = "00000000000000000000020000000002";

    @Before
    public void cloud() {
        CloudServer.start();
    }

    /** Signed in, a default family whose first room holds the simulated RM pro+; the hub as the family lists it. */
    private static BLDeviceInfo hubInFamily() throws Exception {
        EControlApplication app = (EControlApplication) RuntimeEnvironment.getApplication();
        app.init();
        app.initEControlSDK();
        AppContents.getUserInfo().login(USER, "tester@example.com", null, "Tester", null,
                null, null, "session-rm", 0, null, null, null);
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        app.mBLFamilyManager.init(db, USER);
        String familyId = app.mBLFamilyManager.createDefaultFamilyInfo(db);
        JSONObject rm = new JSONObject();
        rm.put("did", RM_DID);
        rm.put("mac", "02:00:00:00:00:02");
        rm.put("pid", "0000000000000000000000002a270000");
        rm.put("devtype", 10026);
        rm.put("name", "RM pro+");
        rm.put("aeskey", "005a17e0000000000000000000000002");
        rm.put("terminalid", 2);
        CloudServer.start().getData().addDevice(familyId, rm);
        app.mBLFamilyManager.checkoutCloudData(db, app.mBLFamilyManager.getCloudUserFamilyVersionSync());
        app.mBLFamilyManager.init(db, USER);
        HomePageActivity.mBlFamilyInfo = app.mBLFamilyManager.queryFamilyInfo(familyId);
        return new FamilyDeviceRelationDao(db).queryDeviceAllListByFamilyId(familyId).get(0);
    }

    /** The hub's template grid, as the home page opens a hub without remotes. */
    private static Start.Screens templates() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RMTemplateListActivity.class);
        open.putExtra("INTENT_DEVICE", hubInFamily());
        return new Start.Screens(open);
    }

    /** Taps, then lets the app run until the key can be found (or about 5 s passed). */
    private static void tapThenWaitFor(Start.Screens s, String tap, String next) {
        assertTrue(tap, s.tap(tap));
        for (int i = 0; i < 50 && s.find(s.root(), next) == null; i++) {
            s.settle(100);
        }
    }

    /** The code the hub sent last (the SDK stand-in answers "get irda" with it). */
    private static String lastSent() {
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("irda");
        return String.valueOf(BLLet.Controller.dnaControl(RM_DID, null, get).getData().getVals().get(0).get(0).getVal());
    }

    @Test
    public void acByBrandDownloadsTheBrandsCodeFilesAndTestsAKeyThroughTheHub() throws Exception {
        Start.Screens s = templates();
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_brand");
        tapThenWaitFor(s, "btn_ac_brand", "Coolair");
        tapThenWaitFor(s, "Coolair", "btn_test");
        assertTrue(s.show(), s.top() instanceof RMCloudAcMatch2Activity);
        assertTrue(new File(BLStorageUtils.CONCODE_PATH, "1001.gz").exists());
        assertTrue(new File(BLStorageUtils.CONCODE_PATH, "1002.gz").exists());

        tapThenWaitFor(s, "btn_test", "btn_control_success");
        s.settle(500);
        assertTrue(lastSent(), lastSent().toLowerCase().contains("0a1b2c"));
    }

    @Test
    public void tvMatchSendsEachTestKeyThroughTheHub() throws Exception {
        Start.Screens s = templates();
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_tv), "Vistar");
        tapThenWaitFor(s, "Vistar", "btn_sure");
        tapThenWaitFor(s, "btn_sure", "btn_test");
        assertTrue(s.show(), s.top() instanceof RMTVMatchActivity);
        tapThenWaitFor(s, "btn_test", "btn_control_success");
        s.settle(500);
        assertEquals("260007005456706f7765720d05", lastSent().toLowerCase()); // the Vistar set's power key
    }
}
