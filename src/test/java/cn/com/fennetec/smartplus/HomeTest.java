/*
 * Checks the signed-in app from start to settings under Robolectric, against the test cloud server
 * and the SDK's devices. Most tests sign in with Flow.signedInHome and then write rooms, modules
 * and devices straight into CloudData. nextStart relaunches the app from LoadingActivity so it
 * loads that newer family version. The tests then tap through Start.Screens and assert on screen
 * text, on the server's data, or on a device's state read back through BLLet.Controller. Device
 * state set in one test can still be there in another, so helpers such as switchLampOffByHand fix
 * the state a test starts from.
 */
package cn.com.fennetec.smartplus;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudData;
import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.activity.ControlCentreActivity;
import cn.com.fennetec.smartplus.activity.GestureUnlockActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.activity.landscape.LandscapeMainActivity;
import cn.com.fennetec.smartplus.activity.set.AccountAndSecurityActivity;
import cn.com.fennetec.smartplus.activity.set.FamilySetActivity;
import cn.com.fennetec.smartplus.activity.set.LocalElectricityActivity;
import cn.com.fennetec.smartplus.activity.set.SystemSetActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The signed-in start, the home page and its fragments, the landscape control centre and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void cloud() {
        // Runs before each test so the server is up when the app first calls it.
        CloudServer.start(); // Flow.signedInHome() begins with an empty one
    }

    private static String text(Start.Screens s, String id) {
        // Finds the view by its id name and reads its text; the view must be a TextView or the
        // cast fails.
        return ((TextView) s.find(s.root(), id)).getText().toString();
    }

    @Test
    public void signInWithoutFamiliesCreatesTheDefaultFamilyAndShowsHome() {
        Start.Screens s = Flow.signedInHome();
        assertTrue(s.top() instanceof HomePageActivity);
        String name = text(s, "family_name_view");
        // The default family gets the app's default name, and the home page shows that same name.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_defalut_family_name), name);
        assertEquals(name, HomePageActivity.mBlFamilyInfo.getName());
        // The family must exist on the server too, not only on the phone.
        assertNotNull(CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()));
    }

    @Test
    public void nextStartGoesStraightHomeFromLocalDataOrThroughTheGestureLock() {
        Flow.signedInHome();
        // A second launch with local data already saved must reach the home page within 5 s.
        Start.Screens again = new Start.Screens(LoadingActivity.class);
        assertTrue(again.settleUntil(5000, HomePageActivity.class));

        // Once a gesture password is set, the same launch must stop at the lock screen instead.
        AppContents.getSettingInfo().setGesturePassword("0124");
        Start.Screens locked = new Start.Screens(LoadingActivity.class);
        assertTrue(locked.settleUntil(5000, GestureUnlockActivity.class));
    }

    @Test
    public void mePageOpensFamiliesAccountAndSettings() throws Exception {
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
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(s.tap("btn_help"));
        s.settle(0);
        assertTrue(s.top() instanceof WebActivity);
        String help = ((WebView) s.find(s.root(), "webview")).getUrl();
        // The help page is opened on the app's help URL and then fetched directly to prove the
        // server answers it with HTML.
        assertTrue(help.startsWith(BLApiUrls.Family.APP_HELP_URL()));
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(help).openConnection();
        assertEquals(200, page.getResponseCode()); // the cloud has the page the web view loads
        assertTrue(page.getContentType().startsWith("text/html"));
    }

    @Test
    public void localElectricityPricesAreSavedToTheCloudOnBack() {
        Start.Screens s = Flow.signedInHome();
        s.tap("me_layout");
        s.settle(300);
        s.tap("btn_my_place");
        s.settle(300);
        s.tap(HomePageActivity.mBlFamilyInfo.getName());
        s.settle(300);
        assertTrue(s.tap("btn_local_electricity"));
        s.settle(500);
        assertTrue(s.top() instanceof LocalElectricityActivity);
        s.tap("high_price_layout");
        s.settle(0);
        // Non-numeric input is entered first, to show the price stays at its old value.
        s.type(RuntimeEnvironment.getApplication().getString(R.string.str_electricity_price_number), "abc");
        s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_sure));
        s.settle(0);
        assertTrue(text(s, "high_price_tv").startsWith("0.0 ")); // not a number: kept
        s.settle(600); // the row ignores a second tap within 500 ms
        s.tap("high_price_layout");
        s.settle(0);
        s.type(RuntimeEnvironment.getApplication().getString(R.string.str_electricity_price_number), "0.85");
        s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_sure));
        s.settle(0);
        // A back key event, not onBackPressed, so the screen's key handling runs the save on the
        // way out.
        s.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.settleUntil(3000, FamilySetActivity.class);
        assertTrue(s.top() instanceof FamilySetActivity);
        JSONObject saved = CloudServer.start().getData().getPeakInfo(AppContents.getUserInfo().getUserId());
        // The server keeps the price the second entry set, within 0.001.
        assertEquals(0.85f, saved.getFloatValue("peakprice"), 0.001f);
        assertEquals("22:00-08:00", saved.getString("pvetime"));
    }

    /**
     * Did of the SDK's smart plug that the lamp module points at.
     */
    private static final String SP_DID = "00000000000000000000020000000001";

    /**
     * Did of the hub added without a power switch.
     */
    private static final String RM_DID = "00000000000000000000020000000002";

    /** Another phone of the family adds the simulated SP mini to its first room as module "Lamp"; returns the room's name. */
    private static String addLampInTheCloud() {
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // Always the family's first room, so callers can tap the returned name to reach the lamp.
        JSONObject room = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0);
        JSONObject dev = JSON.parseObject("{did:'" + SP_DID + "',mac:'02:00:00:00:00:01',pid:'00000000000000000000000028270000',"
                + "devtype:10024,name:'SP mini',aeskey:'005a17e0000000000000000000000001',terminalid:1}");
        // The room id goes on both the device and the module, so the lamp shows in that room.
        dev.put("roomid", room.getString("roomid"));
        JSONObject lamp = JSON.parseObject("{name:'Lamp',moduletype:3,followdev:1,moduledev:[{did:'" + SP_DID + "'}]}");
        lamp.put("roomid", room.getString("roomid"));
        cloud.addModule(familyId, lamp, dev);
        return room.getString("name");
    }

    /** The simulated SP mini is switched off at the device (the simulated devices live as long as the JVM). */
    private static void switchLampOffByHand() {
        // Sets pwr to 0 directly on the device, outside the app, and reads it back to confirm.
        BLLet.Controller.dnaControl(SP_DID, null, BLDevCtrDataUtils.setDevStatus("pwr", 0));
        assertEquals(0, lampPower());
    }

    /** The simulated SP mini's power, as the device answers. */
    private static int lampPower() {
        BLStdControlResult pwr = BLLet.Controller.dnaControl(SP_DID, null, BLDevCtrDataUtils.getDevStatus("pwr"));
        // Asks the device for pwr and parses the answer, so the value is what the plug reports
        // rather than what the app shows.
        return BLDevCtrDataUtils.pwrParse(pwr.getData());
    }

    @Test
    public void homePageShowsTheRoomsAndModulesFromTheCloudAndOpensTheControlCentre() {
        Start.Screens s = Flow.signedInHome();
        // Before anything is added, the home page shows only the add device button.
        assertNotNull(s.find(s.root(), "btn_add_type_dict_btn")); // no modules yet: only "add device"
        String room = addLampInTheCloud();
        // The hub module has no room and no aeskey; the control centre is expected to leave it
        // out.
        CloudServer.start().getData().addModule(HomePageActivity.mBlFamilyInfo.getFamilyId(), // a hub: no power switch
                JSON.parseObject("{name:'RM pro+',moduletype:3,followdev:1,moduledev:[{did:'" + RM_DID + "'}]}"),
                JSON.parseObject("{did:'" + RM_DID + "',pid:'0000000000000000000000002a270000',devtype:10026,name:'RM pro+'}"));

        // The app only sees the new modules after a restart that loads the family's newer version.
        s = nextStart();
        assertNotNull(s.find(s.root(), room));
        assertNotNull(s.find(s.root(), "Lamp"));
        switchLampOffByHand();
        assertTrue(s.tap("Control center"));
        assertTrue(s.settleUntil(3000, ControlCentreActivity.class));
        assertNull(s.show(), s.find(s.root(), "RM pro+"));
        // With the lamp off, one tap in the control centre must switch it on.
        assertTrue(s.tap("Lamp"));
        s.settle(1000);
        assertEquals(1, lampPower());
    }

    /** The app is started again: it finds the family's newer version in the cloud and loads it. */
    private static Start.Screens nextStart() {
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // The version the server now holds; the restart counts as done only when the app's family
        // reports the same one.
        String version = CloudServer.start().getData().getFamilyData(familyId).getJSONObject("familyinfo").getString("version");
        Start.Screens s = new Start.Screens(LoadingActivity.class);
        // Polls every 200 ms for up to 5000 ms, about 25 rounds, until the loaded family carries
        // that version.
        for (int t = 0; t < 5000 && !(HomePageActivity.mBlFamilyInfo != null
                && version.equals(HomePageActivity.mBlFamilyInfo.getVersion())); t += 200) {
            s.settle(200);
        }
        s.settle(700); // the home page shows the family after 600 ms
        return s;
    }

    @Test
    public void turningTheHomePageToLandscapeOpensTheControlCentreUntilTurnedBack() {
        // Reuses SmartPlugTest's setup; back closes the plug's screen so home is on top before
        // turning.
        Start.Screens s = SmartPlugTest.plugAdded(); // the plug added in the first room, its screen opened over home
        s.top().onBackPressed();
        s.settle(800);
        switchLampOffByHand();
        // Turning the phone opens the landscape screen, and turning again returns to home.
        s.turn();
        s.settle(300);
        assertTrue(s.top() instanceof LandscapeMainActivity);
        assertEquals(HomePageActivity.mBlFamilyInfo.getName(), text(s, "family_name_view"));
        assertTrue(s.tap("Living room")); // the room's page: the plug's tile switches it and reads its state
        s.settle(1000);
        // Each press waits 1.5 s; after at most two presses the plug must report power 1.
        for (int i = 0; i < 2 && lampPower() == 0; i++) { // (a press before the tile has read the plug's state switches off)
            assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_appliances_timing_state)));
            s.settle(1500);
        }
        assertEquals(1, lampPower());
        // The shown page is searched on purpose: the pager keeps the neighbouring pages as
        // children, and those hold views with the same id.
        assertEquals("ON", onShownPage(s, "pwr_state_view"));
        s.turn();
        s.settle(300);
        assertTrue(s.top() instanceof HomePageActivity);
    }

    /** The text of that id on the landscape page now shown (the pager holds the pages beside it too), or null. */
    private static String onShownPage(Start.Screens s, String id) {
        android.view.ViewGroup pager = (android.view.ViewGroup) s.find(s.root(), "viewpager");
        // The horizontal centre of the visible area. For example, scrollX 1080 and width 1080 give
        // a middle of 1620, which falls in the page running from 1080 to 2160.
        int middle = pager.getScrollX() + pager.getWidth() / 2;
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            android.view.View v = s.find(page, id);
            // Returns the first child page that spans the middle and has the id; a page without
            // the view is skipped.
            if (page.getLeft() <= middle && middle < page.getRight() && v != null) return String.valueOf(((TextView) v).getText());
        }
        return null;
    }

    @Test
    public void aSceneOfTheFamilyRunsFromTheScenesTab() {
        Flow.signedInHome();
        addLampInTheCloud();
        // The step's content is a JSON string holding one command that sets pwr to 1 with no
        // delay.
        JSONObject step = new JSONObject(); // the scene's one step: switch the lamp on
        step.put("did", SP_DID);
        step.put("content", "{\"name\":\"Lamp on\",\"delay\":0,\"cmdParamList\":[{\"act\":\"set\",\"params\":[\"pwr\"],"
                + "\"vals\":[[{\"idx\":1,\"val\":1}]]}]}");
        JSONObject scene = JSON.parseObject("{name:'All on',moduletype:5}");
        scene.put("moduledev", java.util.Collections.singletonList(step));
        // A scene module has no device of its own, so addModule gets null.
        CloudServer.start().getData().addModule(HomePageActivity.mBlFamilyInfo.getFamilyId(), scene, null);
        Start.Screens s = nextStart();
        // The lamp is switched off after the restart, so only the scene can switch it on.
        switchLampOffByHand();
        assertTrue(s.tap("scene_layout"));
        s.settle(300);
        assertTrue(s.tap("All on"));
        s.settle(1000);
        assertEquals(1, lampPower());
    }

    @Test
    public void aRoomWithAnEnvironmentSensorShowsItsReadingsInTheHomeWindow() {
        Flow.signedInHome();
        String room = addLampInTheCloud();
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // The same first room that addLampInTheCloud used, so the sensor shares the lamp's room.
        String roomId = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0).getString("roomid");
        JSONObject a1 = JSON.parseObject("{did:'00000000000000000000020000000004',mac:'02:00:00:00:00:04',pid:'00000000000000000000000014270000',"
                + "devtype:10004,name:'A1 sensor',aeskey:'005a17e0000000000000000000000004',terminalid:4}");
        a1.put("roomid", roomId);
        JSONObject sensor = JSON.parseObject("{name:'Air',moduletype:3,followdev:1,moduledev:[{did:'00000000000000000000020000000004'}]}");
        sensor.put("roomid", roomId);
        cloud.addModule(familyId, sensor, a1);
        Start.Screens s = nextStart();
        assertTrue(s.tap(room));
        s.settle(1500);
        assertNotNull(s.find(s.root(), "environment_layout"));
        // The sensor's reading, shown to one decimal with the unit.
        assertEquals("25.0°C", text(s, "temp_view")); // as the simulated sensor reads
    }

    /** A tap the person makes inside one part of the screen (where another part has a control of the same name). */
    private static boolean tapIn(Start.Screens s, String part, String id) {
        // Advances the main looper 500 ms first, so a drawer or menu opened just before has
        // settled.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Finds the id only inside the named part, then clicks the view directly; returns false
        // when the part or the view is missing.
        android.view.View v = s.find(s.find(s.root(), part), id);
        return v != null && v.performClick();
    }

    @Test
    public void theAvatarOpensTheSideMenuWhichSwitchesFamilyAndOpensSettingsAccountAndFamilies() {
        Flow.signedInHome();
        // A second family for the same user, which the next start must pick up.
        CloudServer.start().getData().addFamily(AppContents.getUserInfo().getUserId(), "Beach house", 0);
        Start.Screens s = new Start.Screens(LoadingActivity.class); // the next start finds the second family
        assertTrue(s.show(), s.settleUntil(10000, HomePageActivity.class));
        android.widget.ListView families = (android.widget.ListView) s.top().findViewById(R.id.fiamily_listview);
        // Polls every 200 ms for up to 5 s until the side menu's family list holds both families.
        for (int t = 0; t < 5000 && families.getAdapter().getCount() < 2; t += 200) s.settle(200);
        s.settle(700);
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) s.find(s.root(), "id_drawerLayout");
        // The drawer starts closed; tapping the avatar must open it on the left.
        assertTrue(!drawer.isDrawerOpen(android.view.Gravity.LEFT));
        assertTrue(s.tap("user_icon"));
        s.settle(600);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.LEFT));
        assertTrue(tapIn(s, "menu_layout", "pull_family_view"));
        s.settle(300);
        assertTrue(s.tap("Beach house"));
        s.settle(300);
        // Switching changes both the app's current family and the name on the home page.
        assertEquals("Beach house", HomePageActivity.mBlFamilyInfo.getName());
        assertEquals("Beach house", text(s, "family_name_view"));

        assertTrue(tapIn(s, "menu_layout", "btn_setting"));
        s.settle(0);
        assertTrue(s.top() instanceof SystemSetActivity);
        s.top().onBackPressed();
        s.settle(0);
        // Inside the menu, the avatar opens account and security rather than the drawer again.
        assertTrue(tapIn(s, "menu_layout", "user_icon"));
        s.settle(500);
        assertTrue(s.top() instanceof AccountAndSecurityActivity);
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(tapIn(s, "menu_layout", "btn_my_place"));
        s.settle(300);
        assertTrue(s.top() instanceof MyFamilyListActivity);
        assertNotNull(s.find(s.root(), "Beach house"));
    }

    /**
     * Did of the SDK's security kit that the door sensor is paired to.
     */
    private static final String S1_DID = "00000000000000000000020000000003";

    @Test
    public void aRoomWithADoorSensorAndAMusicPlayerShowsTheirTabsInTheHomeWindow() throws Exception {
        Flow.signedInHome();
        cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser parser = cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser.getInstace();
        cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo door = new cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo(); // a door sensor paired to the kit
        door.setDevice_id(7);
        door.setVendor_id(1);
        door.setProduct_id(49);
        door.setName("Front door".getBytes("utf-8"));
        cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo sub = new cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo();
        sub.setMaster(1);
        sub.setLen(1);
        door.setSub(new java.util.ArrayList<>(java.util.Collections.singletonList(sub)));
        // Pairs the sensor on the kit itself through passthrough, before the cloud knows of it.
        BLLet.Controller.dnaPassthrough(S1_DID, null, parser.s1AddNewSensor(door));
        // -1 until the kit's sensor list is read back; the kit assigns the index, and the module
        // must carry it.
        long index = -1;
        for (cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo on : parser.s1ParseSensorList(
                BLLet.Controller.dnaPassthrough(S1_DID, null, parser.s1GetSensorList()).getData())) {
            // The sensor is found by its device id 7; the last match wins.
            if (on.getDevice_id() == 7) index = on.getIndex();
        }
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        JSONObject room = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0);
        JSONObject kit = JSON.parseObject("{did:'" + S1_DID + "',mac:'02:00:00:00:00:03',pid:'00000000000000000000000022270000',"
                + "devtype:10018,name:'S1 security kit',aeskey:'005a17e0000000000000000000000003',terminalid:3}");
        kit.put("roomid", room.getString("roomid"));
        // sdid carries the index the kit gave, linking the module to that one sensor on the kit.
        JSONObject sensor = JSON.parseObject("{name:'Front door',moduletype:104,moduledev:[{did:'" + S1_DID + "',sdid:'" + index + "'}]}");
        sensor.put("roomid", room.getString("roomid"));
        cloud.addModule(familyId, sensor, kit);
        JSONObject ms1 = JSON.parseObject("{did:'00000000000000000000020000000005',mac:'02:00:00:00:00:05',pid:'0000000000000000000000001f270000',"
                + "devtype:10015,name:'MS1 music',aeskey:'005a17e0000000000000000000000005',terminalid:5}");
        ms1.put("roomid", room.getString("roomid"));
        JSONObject music = JSON.parseObject("{name:'Music',moduletype:3,followdev:1,moduledev:[{did:'00000000000000000000020000000005'}]}");
        music.put("roomid", room.getString("roomid"));
        cloud.addModule(familyId, music, ms1);

        Start.Screens s = nextStart();
        // The music player is recognised only after the services fetch the device scripts.
        Flow.servicesRun(s); // the family's device scripts are fetched: the music player is known by its profile
        s.settle(500);
        assertTrue(s.tap(room.getString("name")));
        s.settle(1500);
        assertNull(s.find(s.root(), "environment_layout"));
        assertNotNull(s.find(s.root(), "music_layout"));
        // Alpha 1.0 marks the tab that is picked; the other tab is shown at 0.5.
        assertEquals(1.0f, s.find(s.root(), "security_layout").getAlpha(), 0f); // the security tab is picked
        // Polls every 200 ms for up to 5 s until the door sensor's state has been read.
        for (int t = 0; t < 5000 && !"Closed".equals(text(s, "doorsensor_view")); t += 200) s.settle(200);
        assertEquals("Closed", text(s, "doorsensor_view")); // as the kit and the sensor catalogue say

        assertTrue(s.tap("music_layout")); // the music player picked
        s.settle(0);
        assertEquals(1.0f, s.find(s.root(), "music_layout").getAlpha(), 0f);
        assertEquals(0.5f, s.find(s.root(), "security_layout").getAlpha(), 0f);

        // the kit's screen turns its ring without end: frames come only as the clock moves, one per 16 ms as on a phone
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // With frames paused and a 16 ms frame delay, the endless animation cannot keep
        // settleUntil busy forever.
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        assertTrue(s.tap("btn_more"));
        assertTrue(s.settleUntil(3000, cn.com.fennetec.smartplus.activity.s1.S1HomeActivity.class));
    }

    @Test
    public void systemSettingsKeepTheVibrateChoiceAndAboutShowsTheVersion() {
        Start.Screens s = Flow.signedInHome();
        // The current choice is read first, so the test works whichever way it starts.
        boolean vibrate = AppContents.getSettingInfo().rmIsVibrate();
        assertTrue(s.tap("me_layout"));
        s.settle(300);
        assertTrue(s.tap("btn_setting"));
        s.settle(0);
        assertTrue(s.top() instanceof SystemSetActivity);
        assertEquals(vibrate, ((android.widget.CheckBox) s.find(s.root(), "check_shake")).isChecked());
        s.tap("check_shake"); // a check box takes the click without a click listener
        // The setting flips as soon as the box is clicked, before the screen closes.
        assertEquals(!vibrate, AppContents.getSettingInfo().rmIsVibrate());
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(s.tap("btn_setting")); // opened again, it shows the kept choice
        s.settle(0);
        assertEquals(!vibrate, ((android.widget.CheckBox) s.find(s.root(), "check_shake")).isChecked());
        s.top().onBackPressed();
        s.settle(0);
        assertTrue(s.tap("btn_about"));
        s.settle(0);
        assertTrue(s.top() instanceof cn.com.fennetec.smartplus.activity.set.AboutUsActivity);
        assertEquals("0.2.8", text(s, "about_tv_version")); // the manifest's version name
    }

    /** Whether a fragment of the kind shows, among the screen's fragments and theirs. */
    private static boolean showing(android.support.v4.app.FragmentManager fm, Class<?> kind) {
        // A manager with no fragment list shows nothing.
        if (fm.getFragments() == null) return false;
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            // Only visible fragments count. The search goes down through each fragment's child
            // manager, so a tab nested inside a page is found too.
            if (f != null && f.isVisible() && (kind.isInstance(f) || showing(f.getChildFragmentManager(), kind))) return true;
        }
        return false;
    }

    @Test
    public void aFamilyWithAnIrHubGetsTheRecommendedAndLinkageTabsOnTheScenesPage() {
        Flow.signedInHome();
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        JSONObject room = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0);
        JSONObject rm = JSON.parseObject("{did:'00000000000000000000020000000002',mac:'02:00:00:00:00:02',pid:'0000000000000000000000002a270000',"
                + "devtype:10026,name:'RM pro+',aeskey:'005a17e0000000000000000000000002',terminalid:2}");
        rm.put("roomid", room.getString("roomid"));
        JSONObject hub = JSON.parseObject("{name:'Hub',moduletype:3,followdev:1,moduledev:[{did:'00000000000000000000020000000002'}]}");
        hub.put("roomid", room.getString("roomid"));
        // A hub module with its device in the first room, the kind that gives the scenes page its
        // extra tabs.
        cloud.addModule(familyId, hub, rm);
        Start.Screens s = nextStart();
        // The services fetch the hub's script before the scenes page is opened.
        Flow.servicesRun(s); // the hub's script tells it sends IR/RF codes
        s.settle(1000);
        assertTrue(s.tap("scene_layout"));
        s.settle(500);
        assertTrue(s.tap("btn_recommend"));
        s.settle(0);
        assertTrue(showing(((HomePageActivity) s.top()).getSupportFragmentManager(), cn.com.fennetec.smartplus.fragment.RecommendFragment.class));
        assertTrue(s.tap("btn_link"));
        s.settle(500);
        assertTrue(showing(((HomePageActivity) s.top()).getSupportFragmentManager(), cn.com.fennetec.smartplus.fragment.LinkageFragment.class));
        // The linkage tab shows its add entry.
        assertNotNull(s.find(s.root(), RuntimeEnvironment.getApplication().getString(R.string.str_addlinkage)));
    }

    @Test
    public void anEnergyStatisticsModuleShowsTodaysUseFromThePlugsMeter() {
        Flow.signedInHome();
        addLampInTheCloud();
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        JSONObject room = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0);
        // Module type 2 names the plug's did but is added with no device; the plug came with the
        // lamp.
        JSONObject energy = JSON.parseObject("{name:'Energy',moduletype:2,order:2,moduledev:[{did:'" + SP_DID + "'}]}");
        energy.put("roomid", room.getString("roomid"));
        cloud.addModule(familyId, energy, null);
        Start.Screens s = nextStart();
        Flow.servicesRun(s); // the plug's script: it keeps its own power history
        s.settle(1000);
        assertTrue(s.tap("Energy"));
        assertTrue(s.settleUntil(3000, cn.com.fennetec.smartplus.activity.StatisticsActivity.class));
        // Polls every 200 ms for up to 5 s until the value text is filled in.
        for (int t = 0; t < 5000 && text(s, "pwr_value_view").isEmpty(); t += 200) s.settle(200);
        // On failure the message shows the actual text; the figure must come from the plug's own
        // meter.
        assertTrue(text(s, "pwr_value_view"), text(s, "pwr_value_view").matches("That day: [0-9.]+ kWh, .*")); // read from the plug's own meter
        assertEquals(2, ((android.widget.ListView) s.find(s.root(), "module_listview")).getAdapter().getCount()); // the module and the lamp
    }

    @Test
    public void thePlugsStandbyDrawIsMeasuredOverTenSecondsAndSavedOnThePlug() {
        // SmartPlugTest's helpers open the plug's screen and tap through to the standby
        // measurement.
        Start.Screens s = SmartPlugTest.plugScreen();
        SmartPlugTest.tap(s, "title_right_button");
        SmartPlugTest.tap(s, "stadby_layout");
        assertTrue(s.top() instanceof cn.com.fennetec.smartplus.activity.StandbyActivity);
        SmartPlugTest.tap(s, "standby_value_layout");
        assertTrue(s.top() instanceof cn.com.fennetec.smartplus.activity.StandbyScanActivity);
        // The plug is switched on first so the scan measures a nonzero draw.
        BLLet.Controller.dnaControl(SP_DID, null, BLDevCtrDataUtils.setDevStatus("pwr", 1)); // the appliance plugged in, idle
        SmartPlugTest.tap(s, "btn_submit"); // the scan: ten samples a second apart
        // The draw the device reports, divided by 1000 to give watts.
        float w = BLDevCtrDataUtils.curPwrParse(BLLet.Controller.dnaControl(SP_DID, null, BLDevCtrDataUtils.getDevStatus("crtpower")).getData()) / 1000f;
        // Rounds to two decimals first, then to a whole watt. For example, a reported 2345 gives w
        // = 2.345; Math.round(234.5f) = 235, that is 2.35, and rounding gives 2.
        int mean = Math.round((float) (Math.round(100f * w) / 100d));
        // Ten samples a second apart need about 10 s; 11.5 s leaves margin.
        s.settle(11500);
        assertEquals(mean + "W", text(s, "standby_value_view"));
        SmartPlugTest.tap(s, "btn_submit"); // saved
        s.settle(500);
        assertTrue(s.top() instanceof cn.com.fennetec.smartplus.activity.StandbyActivity);
        assertEquals(mean + "W", text(s, "standby_value_view"));
        assertTrue(mean > 0);
        // The plug stores the switched-on state and the measured draw together.
        assertEquals("1|" + mean, SmartPlugTest.device("standbypower")); // switched on with the measured draw
    }

    @Test
    public void familySettingsSwitchTheControlCentreOffAndOnInTheCloud() {
        Flow.signedInHome();
        addLampInTheCloud();
        Start.Screens s = nextStart(); // the family loaded from the cloud, with its control centre
        s.tap("me_layout");
        s.settle(300);
        s.tap("btn_my_place");
        s.settle(300);
        s.tap(HomePageActivity.mBlFamilyInfo.getName());
        s.settle(300);
        assertTrue(s.top() instanceof FamilySetActivity);
        assertTrue(s.tap("module_enable_view"));
        s.settle(1000);
        // The first tap switches the control centre off, which the server records as flag 2.
        assertEquals(2, centreFlag());
        assertTrue(s.tap("module_enable_view")); // the version the first change brought is sent with the second
        s.settle(1000);
        // The second tap switches it back on, which the server records as flag 0.
        assertEquals(0, centreFlag());
    }

    /** The family's control centre module's flag in the cloud (2: switched off). */
    private static int centreFlag() {
        // The control centre module is found by module type 4 among the family's modules; -1 means
        // the family has none.
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == 4) return ((JSONObject) m).getIntValue("flag");
        }
        return -1;
    }
}
