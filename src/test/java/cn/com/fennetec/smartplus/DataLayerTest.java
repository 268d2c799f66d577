/*
 * Exercises two layers below the screens. The first test fills the family and SDK-info tables
 * through the ORMLite helper and releases it. It then marks the database file's version as 1 with
 * plain SQLiteDatabase and reopens the helper so that its upgrade path runs; the family rows must
 * be gone and the SDK info must remain. The second test writes two period tasks to a plug through
 * the SDK's dnaControl, reads the "pertsk" status back and parses it with the same utility class.
 */
package cn.com.fennetec.smartplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLFamilyInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLSdkInfoTableDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLSDKInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The database the app keeps and the device control data it sends. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void upgradeClearsCachedDataButKeepsTheSdkInfo() throws Exception {
        Start.freshWorld();
        Context context = RuntimeEnvironment.getApplication();
        AppContents.init(context);
        // getHelper and releaseHelper come in pairs; this helper is released before the file is
        // opened directly.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        BLFamilyInfo family = new BLFamilyInfo();
        family.setFamilyId("family-1");
        family.setName("Flat");
        // A cached row that the upgrade is expected to clear.
        new BLFamilyInfoDao(helper).createOrUpdate(family);
        BLSDKInfo sdkInfo = new BLSDKInfo();
        sdkInfo.setPid("00000000000000000000000028270000");
        sdkInfo.setType(1);
        // A row that the upgrade is expected to keep, looked up later by the same type and pid.
        new BLSdkInfoTableDao(helper).createOrUpdate(sdkInfo);
        // Releasing the last holder closes the helper, so the next getHelper opens the file afresh
        // and reads its version.
        OpenHelperManager.releaseHelper();

        // the file as an older app version left it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("econtrol2.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // With a stored version of 1, lower than the helper's, the next open through the helper
        // runs its upgrade.
        db.setVersion(1);
        db.close();

        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // The family table is emptied by the upgrade.
        assertTrue(new BLFamilyInfoDao(helper).queryForAll().isEmpty());
        // The SDK info survives, found by the same type 1 and pid that were written.
        assertNotNull(new BLSdkInfoTableDao(helper).querySDKInfo(1, "00000000000000000000000028270000"));
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void plugScheduleSentToThePlugReadsBackWithItsWeekdays() {
        Start.freshWorld();
        ((EControlApplication) RuntimeEnvironment.getApplication()).initEControlSDK();
        String plug = "00000000000000000000020000000001";
        BLSPPeriodTaskInfo everyday = new BLSPPeriodTaskInfo();
        everyday.setEnable(true);
        everyday.setOntime("070000");
        everyday.setOfftime("083000");
        // Repeats on days 1, 3 and 5; this list is compared as written after the read-back.
        everyday.setRepeat(new ArrayList<Integer>(Arrays.asList(1, 3, 5)));
        // Left disabled and with no repeat days, so it is expected to read back with an empty
        // repeat list.
        BLSPPeriodTaskInfo once = new BLSPPeriodTaskInfo();
        once.setOntime("200000");
        once.setOfftime("210000");
        // Status 0 is what the write is expected to return.
        assertEquals(0, BLLet.Controller.dnaControl(plug, null,
                BLDevCtrDataUtils.periodTaskSet(Arrays.asList(everyday, once))).getStatus());

        BLStdControlResult read = BLLet.Controller.dnaControl(plug, null, BLDevCtrDataUtils.getDevStatus("pertsk"));
        List<BLSPPeriodTaskInfo> tasks = BLDevCtrDataUtils.periodTaskParse(read.getData());
        // The tasks come back in the order they were sent, so index 0 is the repeating one.
        assertEquals(2, tasks.size());
        assertTrue(tasks.get(0).isEnable());
        assertEquals("070000", tasks.get(0).getOntime());
        assertEquals(Arrays.asList(1, 3, 5), tasks.get(0).getRepeat());
        assertTrue(tasks.get(1).getRepeat().isEmpty());
        assertEquals("210000", tasks.get(1).getOfftime());
    }
}
