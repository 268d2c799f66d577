/*
 * Signs a test user in through the SDK and the app's user info, then builds a BaseActivity for its
 * database helper and binds the family manager to that helper and user id before each test. The
 * first test creates a family through the manager and checks it in three places: the cloud's
 * version list, the family table and the family-room relation. The second test sets the stored
 * family version back and sends an edit carrying it, expecting error -2014. It then accepts the
 * dialog that follows and waits until the stored version equals the one saved before.
 */
package cn.com.fennetec.smartplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLFamilyManager;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLFamilyInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The family requests of the app to the cloud stand-in, and the family data kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class CloudFamilyTest {

    /**
     * Set again in signIn for every test; both tests reach the family manager through it.
     */
    private EControlApplication mApp;
    private BaseActivity mActivity;
    /**
     * The activity's helper; the manager and every DAO the tests build share it, so they all see
     * the same rows.
     */
    private DatabaseHelper mHelper;

    @Before
    public void signIn() {
        Start.freshWorld();
        mApp = (EControlApplication) RuntimeEnvironment.getApplication();
        // Both init steps come before the login, which goes through BLLet.
        mApp.init();
        mApp.initEControlSDK();
        BLLoginResult login = BLLet.Account.login("tester@example.com", "test1234");
        // The SDK login result is copied into the app's user info; the edit request below reads
        // the session and user id back from there.
        AppContents.getUserInfo().login(login.getUserid(), "tester@example.com", "test1234", login.getNickname(),
                null, null, null, login.getLoginsession(), 1, null, null, null);
        // setup() takes the activity through its start so that getHelper can be read from it.
        mActivity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        mHelper = mActivity.getHelper();
        // Must run before any test calls the manager, so that it works on the same helper and user
        // as the DAOs.
        mApp.mBLFamilyManager.init(mHelper, login.getUserid());
    }

    @Test
    public void familyCreatedThroughTheManagerIsListedByTheCloudAndKeptWithItsRooms() throws Exception {
        BLFamilyManager manager = mApp.mBLFamilyManager;
        // Returns the new family id, which every later lookup in this test uses.
        String familyId = manager.createDefaultFamilyInfo(mHelper, "Flat");
        assertNotNull(familyId);

        boolean listed = false;
        for (MyFamilyVersionInfo info : manager.getCloudUserFamilyVersionSync()) {
            // |= keeps listed true once any entry has matched; the loop still visits every entry.
            listed |= familyId.equals(info.getId());
        }
        assertTrue(listed);
        assertEquals("Flat", new BLFamilyInfoDao(mHelper).queryForId(familyId).getName());
        List<BLRoomInfo> rooms = new FamilyRoomRelationDao(mHelper).queryFamilyAllRoomList(familyId);
        // A family made this way is expected to come with at least one room in the relation table.
        assertFalse(rooms.isEmpty());
    }

    @Test
    public void staleFamilyVersionOffersToLoadTheFamilyAgain() throws Exception {
        String familyId = mApp.mBLFamilyManager.createDefaultFamilyInfo(mHelper, "Flat");
        BLFamilyInfo family = new BLFamilyInfoDao(mHelper).queryForId(familyId);
        // Keeps the real version so the end of the test can compare against it.
        String current = family.getVersion();
        family.setVersion("0");
        // From here on, the stored row carries version "0" rather than the real one.
        new BLFamilyInfoDao(mHelper).update(family);

        // an edit sent with the old version, as FamilyAddressEditActivity sends it
        RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mActivity);
        // The same json string is both hashed with MD5 for the header and AES-encrypted with the
        // timestamp's key as the body, so the digest matches what is sent.
        FamilyCreateParam param = new FamilyCreateParam();
        param.setUserid(AppContents.getUserInfo().getUserId());
        param.setFamilyid(familyId);
        param.setName(family.getName());
        // Reads "0" back from the row written above, which makes this edit stale.
        param.setVersion(family.getVersion());
        String json = JSON.toJSONString(param);
        UserHeadParam head = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(json));
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setFamilyid(familyId);
        // A blocking call: the response is parsed into FamilyEditResult before the next line runs.
        FamilyEditResult result = new FamilyHttpPostAccesser(mActivity).execute(BLApiUrls.Family.EDIT_FAMILY_INFO(),
                familyId, head, BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestamp.getKey()), json),
                FamilyEditResult.class);
        // The error code the app gets for an edit sent with a stale version.
        assertEquals(-2014, result.getError());

        // Runs the main looper's pending tasks, so a dialog posted in answer to the error shows
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 50 times, 100 ms apart (about 5 s), re-reading the row each time and idling
        // the main looper so that reload work posted to it can run; it stops early once the
        // version matches the saved one.
        for (int i = 0; i < 50 && !current.equals(new BLFamilyInfoDao(mHelper).queryForId(familyId).getVersion()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the reload did not restore the version within the polling window.
        assertEquals(current, new BLFamilyInfoDao(mHelper).queryForId(familyId).getVersion());
    }
}
