/*
 * Drives the app under Robolectric against the test cloud server to check the authorization
 * centre, the image library and joining a nearby family. Each test starts from AccountFamilyTest's
 * home page and seeds the server's CloudData with families, modules and devices. It then walks the
 * screens with Start.Screens taps and settles, and asserts on what the server holds afterwards.
 * homeWithPlug and authCenter build the setup and reach the authorization centre. answer plays the
 * part of another app, and images reads the image grid. The tests read the server's data through
 * CloudServer.start() at every lookup.
 */
package cn.com.fennetec.smartplus;

import com.alibaba.fastjson.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.Collections;

import cloudstub.CloudData;
import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LocalFamilyListActivity;
import cn.com.fennetec.smartplus.activity.family.FamilyAddScanQrActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.activity.authorize.AuthCenterActivity;
import cn.com.fennetec.smartplus.activity.authorize.EditAuthDevicesActivity;
import cn.com.fennetec.smartplus.activity.authorize.EditDeviceAuthoritiesActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.set.FamilySetActivity;
import cn.com.fennetec.smartplus.start.Start;

import static cn.com.fennetec.smartplus.AccountFamilyTest.myFamilies;
import static cn.com.fennetec.smartplus.AccountFamilyTest.text;
import static cn.com.fennetec.smartplus.AccountFamilyTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Members' rights on the family's devices (the authorization centre); the image library; joining a family nearby. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest {

    /**
     * Device id shared by homeWithPlug's device, its module entry and the authority lookups, so
     * the grant is read back for the same device the test tapped.
     */
    static final String DID = "00000000000000000000000000000031";

    /**
     * Runs before each test so the cloud server is up before any screen talks to it.
     */
    @Before
    public void cloud() {
        CloudServer.start();
    }

    /** The home page; the family gains a smart plug in the cloud. */
    static Start.Screens homeWithPlug() {
        // The home page comes first so HomePageActivity.mBlFamilyInfo names the family the module
        // is added to.
        Start.Screens s = AccountFamilyTest.home();
        CloudData cloud = CloudServer.start().getData();
        JSONObject dev = JSONObject.parseObject("{did:'" + DID + "',mac:'02:00:00:00:00:31',pid:'00000000000000000000000028270000',name:'SP mini',type:10024}");
        // The module lists the device by its did, which ties it to the device passed with it to
        // addModule.
        JSONObject module = JSONObject.parseObject("{name:'SP mini',moduletype:3,moduledev:[{did:'" + DID + "'}]}");
        cloud.addModule(HomePageActivity.mBlFamilyInfo.getFamilyId(), module, dev);
        return s;
    }

    /** Me, My families, the family (its new data loaded when the app offers it), Authorization center. */
    static void authCenter(Start.Screens s) {
        myFamilies(s);
        s.tap("My home");
        // Taps confirm as soon as the offer of new family data appears, trying up to 30 times with
        // 100 ms between tries. tap returns false while the button is absent, so the loop ends on
        // the first tap that lands or after about 3 s.
        for (int i = 0; i < 30 && !s.tap(text(R.string.str_common_sure)); i++) s.settle(100); // new data: update now
        s.settle(1000);
        // Once the new data has loaded, the family entry is tapped again to open its settings
        // screen.
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_auth_center");
        until(s, AuthCenterActivity.class, 1000);
        s.settle(1000);
    }

    @Test
    public void authorityGrantedOnADeviceThenRevokedOnTheDevice() {
        Start.Screens s = homeWithPlug();
        // Read before authCenter so the cloud lookups use the family the plug was added to.
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        authCenter(s);
        s.tap("Amazon Alexa");
        until(s, EditAuthDevicesActivity.class, 1000);
        s.settle(1000);
        // Selecting the plug and then the title's right button saves the choice and returns to the
        // centre, where the server must hold exactly one grant.
        s.tap("SP mini");
        s.tap("title_right_button");
        until(s, AuthCenterActivity.class, 2000);
        assertEquals(Collections.singleton("alexa"), CloudServer.start().getData().getAuthorities(familyId, DID));

        // The second half goes the other way, from the device's own list of authorities.
        s.tap("tv_authorized_dev_list");
        s.settle(1000);
        s.tap("SP mini");
        until(s, EditDeviceAuthoritiesActivity.class, 1000);
        s.settle(1000);
        assertNotNull(s.find(s.root(), "Amazon Alexa"));
        s.tap("Amazon Alexa"); // granted, so the tap revokes it
        s.tap("title_right_button");
        until(s, AuthCenterActivity.class, 2000);
        assertEquals(Collections.emptySet(), CloudServer.start().getData().getAuthorities(familyId, DID));
    }

    @Test
    public void authorityWithoutDevicesToAuthorizeSaysSoAndOffersNoSave() {
        // Plain home page with no device added, so the authority has nothing to offer.
        Start.Screens s = AccountFamilyTest.home();
        myFamilies(s);
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_auth_center");
        until(s, AuthCenterActivity.class, 1000);
        s.settle(1000);
        s.tap("Amazon Alexa");
        until(s, EditAuthDevicesActivity.class, 1000);
        s.settle(1000);
        assertNotNull(s.show(), s.find(s.root(), text(R.string.str_no_auth_dev)));
        // With no devices the save button is not on screen at all, so find returns null.
        assertNull(s.find(s.root(), "title_right_button"));
    }

    @Test
    public void rmHubListedForAnAuthorityUnderItsOwnName() {
        Start.Screens s = AccountFamilyTest.home();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        CloudData cloud = CloudServer.start().getData();
        // an RM pro+ whose TV remote came before its own module (as an older app left it, its module added at the next start)
        String rm = "00000000000000000000020000000002";
        JSONObject dev = JSONObject.parseObject("{did:'" + rm + "',mac:'02:00:00:00:00:02',pid:'0000000000000000000000002a270000',name:'RM pro+',type:10026}");
        // The device is passed only with the first module; the hub's own module reuses the same
        // did with a null device.
        cloud.addModule(familyId, JSONObject.parseObject("{name:'TV',moduletype:11,followdev:1,moduledev:[{did:'" + rm + "'}]}"), dev);
        cloud.addModule(familyId, JSONObject.parseObject("{name:'RM pro+',moduletype:3,followdev:1,moduledev:[{did:'" + rm + "'}]}"), null);
        authCenter(s);
        s.tap("Amazon Alexa");
        until(s, EditAuthDevicesActivity.class, 1000);
        s.settle(1000);
        // The hub must be listed under its own module's name, not under the TV module that came
        // first.
        assertNotNull(s.show(), s.find(s.root(), "RM pro+"));
    }

    /** Answers the app's last request to another app (the gallery, the cropper) as that app would. */
    static ShadowActivity.IntentForResult answer(Start.Screens s, String action, Intent data) {
        // get, not peek, consumes the pending request, so a later call answers the next one.
        ShadowActivity.IntentForResult asked = shadowOf(s.top()).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        // The result goes back to the same top activity, with the request's own intent so the app
        // can match it.
        shadowOf(s.top()).receiveResult(asked.intent, Activity.RESULT_OK, data);
        return asked;
    }

    /** The tiles of the image grid, once the list has come (the progress box gone). */
    static int images(Start.Screens s) {
        // Polls up to 50 times 100 ms, about 5 s, for the grid to be built, then counts the tiles
        // through its adapter.
        for (int i = 0; i < 50 && s.find(s.root(), "imagelib_grid") == null; i++) s.settle(100);
        return ((GridView) s.find(s.root(), "imagelib_grid")).getAdapter().getCount();
    }

    @Test
    public void userImageUploadedAndOfficialBackgroundPickedAsFamilyIcon() throws Exception {
        Start.Screens s = AccountFamilyTest.home();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        s.tap(text(R.string.str_tab_me));
        s.settle(0);
        s.tap("btn_my_image");
        until(s, ImageLibMainActivity.class, 1000);
        s.settle(1000);
        assertEquals(1, images(s)); // the official home background

        s.tap(text(R.string.imagelib_tab_user));
        s.settle(1000);
        assertEquals(1, images(s)); // no images yet: the add tile
        // On the user tab the only tile is the add tile, so tapping it opens the choice of source.
        s.tap("imagelib_image");
        s.tap(text(R.string.str_common_choose_from_photos));
        // A real 640×480 PNG is written to the app's cache so the app has a file to read for the
        // picked image.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(s, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(photo)));
        // peek, not get: the crop request stays queued for the answer call below, which consumes
        // it.
        ShadowActivity.IntentForResult crop = shadowOf(s.top()).peekNextStartedActivityForResult();
        // The app names the cropper's output file in the output extra; the test writes the photo
        // there in the cropper's place.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        Files.copy(photo.toPath(), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING); // the cropper writes its output
        answer(s, "com.android.camera.action.CROP", new Intent());
        s.settle(2000);
        assertEquals(2, images(s)); // the uploaded image and the add tile

        s.top().onBackPressed();
        until(s, HomePageActivity.class, 1000);
        // The icon before the change, so the later assertion shows the pick replaced it.
        String before = CloudServer.start().getData().getFamilyData(familyId).getJSONObject("familyinfo").getString("icon");
        myFamilies(s);
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("icon_layout");
        until(s, ImageLibMainActivity.class, 1000);
        s.settle(1000);
        // In the family's image picker the first tile is the official background, and picking it
        // returns to the family settings.
        s.tap("imagelib_image"); // the official background
        until(s, FamilySetActivity.class, 3000);
        s.settle(1500);
        String icon = CloudServer.start().getData().getFamilyData(familyId).getJSONObject("familyinfo").getString("icon");
        assertNotNull(icon);
        assertNotEquals(before, icon);
        byte[] background;
        // Fetches the official background's bytes straight from the server's image library.
        try (java.io.InputStream in = new java.net.URL(CloudServer.start().getBaseUrl() + "/imagelib/common/file?id=home-default").openStream()) {
            background = in.readAllBytes();
        }
        // The stored picture is looked up by the last path segment of the new icon URL, so the
        // icon must point at a copy of exactly those bytes.
        assertArrayEquals(background, CloudServer.start().getData().getPicture(icon.substring(icon.lastIndexOf('/') + 1)));
    }

    @Test
    public void nearbyFamilyFoundByItsDeviceOnTheLanAndJoined() {
        Start.Screens s = AccountFamilyTest.home();
        CloudData cloud = CloudServer.start().getData();
        // A family owned by the guest account, which the signed-in user has not joined yet.
        String open = cloud.addFamily(AccountFamilyTest.GUEST, "Neighbour", 0);
        JSONObject dev = JSONObject.parseObject("{did:'00000000000000000000020000000001',mac:'02:00:00:00:00:01',pid:'00000000000000000000000028270000',name:'SP mini',type:10024}");
        // The family's device is what the LAN search finds it by.
        cloud.addModule(open, JSONObject.parseObject("{name:'SP mini',moduletype:3,moduledev:[{did:'" + dev.getString("did") + "'}]}"), dev);
        myFamilies(s);
        s.tap("title_right_button");
        s.settle(0);
        s.tap(text(R.string.str_join_family));
        until(s, FamilyAddScanQrActivity.class, 1000);
        s.tap(text(R.string.str_settings_search_nearby_places));
        until(s, LocalFamilyListActivity.class, 1000);
        // the search looks at the LAN four times, 3 s apart (a sleeping background thread: real time)
        for (int i = 0; i < 160 && s.find(s.root(), "Neighbour") == null; i++) s.settle(100);
        assertNotNull(s.show(), s.find(s.root(), "Neighbour"));
        s.tap("Neighbour");
        s.settle(2000); // the success message closes itself
        until(s, HomePageActivity.class, 2000);
        // Joining is checked on the server: the family now lists the signed-in user's id.
        assertTrue(cloud.getMembers(open).contains(AppContents.getUserInfo().getUserId()));
    }
}
