/*
 * Drives the app's screens under Robolectric against CloudServer and SimPassthrough, and checks
 * both what a screen shows and what the device side keeps. Every test starts from a signed-in
 * home. homeWith writes devices and their home-page modules straight into the first room.
 * addVirtual goes through the add-device screens instead. open, tapWhenShown and until poll with
 * settle, because the cloud and the SDK answer in the background. Assertions read view text by id
 * name, and read device state back through dnaControl or dnaPassthrough. The @Before method starts
 * the cloud and resets SimPassthrough before every test.
 */
package cn.com.fennetec.smartplus;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SimPassthrough;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.AddProductListActivity;
import cn.com.fennetec.smartplus.activity.a1.A1HomeActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.activity.product.ProductCategoryListActivity;
import cn.com.fennetec.smartplus.activity.vartual.HumanActivity;
import cn.com.fennetec.smartplus.activity.vartual.HumanValueActivity;
import cn.com.fennetec.smartplus.activity.vartual.TTSDevActivity;
import cn.com.fennetec.smartplus.activity.vartual.WeatherActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.dao.TTSCmdInfoDao;
import cn.com.fennetec.smartplus.db.data.TTSCmdInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A1 sensor readings and rules, virtual devices, scenes, linkage and the H5 device page. */
@RunWith(RobolectricTestRunner.class)
public class SensorSceneTest {

    /**
     * homeWith parses the last two characters of each id (substring(30)) as the device number,
     * giving A1 4, SP 1, RM 2 and CURTAIN 7. That number fills the MAC's last byte, the key's last
     * two digits, the device id and the module id.
     */
    static final String A1 = "00000000000000000000020000000004";
    static final String SP = "00000000000000000000020000000001";
    static final String RM = "00000000000000000000020000000002";
    static final String CURTAIN = "00000000000000000000020000000007";

    @Before
    public void cloud() {
        CloudServer.start();
        // Resetting here makes the counts later tests rely on, such as the eight seeded rules,
        // start from SimPassthrough's reset state.
        SimPassthrough.reset();
    }

    /** Rules already on the simulated A1, as the add screen sends them: when above 30 °C, the plug's command. */
    static void seedRules(int n) {
        BLNetWorkDataParser parser = BLNetWorkDataParser.getInstace();
        // All rules share one condition and one target; only itemName differs ("rule 0", "rule 1",
        // ...). a1RuleDeletedAfterConfirm uses that name to tell which rule survived.
        for (int i = 0; i < n; i++) {
            A1IFTTT rule = new A1IFTTT();
            rule.eairSensorType = 0;
            rule.eairSensorValueInteger = 30;
            rule.devType = 10024;
            // This is the plug's MAC as homeWith formats it for device number 1, without colons,
            // so the rule targets the SP added alongside the A1.
            rule.mac = "020000000001";
            rule.publicKey = new byte[16];
            rule.data = new byte[] {1};
            rule.itemName = ("rule " + i).getBytes();
            // setIFTTTbytes encodes the rule and dnaPassthrough sends it to the A1. Each send must
            // succeed, or the seeded count would be short and the list-count assertions would test
            // nothing.
            assertTrue(BLLet.Controller.dnaPassthrough(A1, null, parser.setIFTTTbytes(rule)).succeed());
        }
    }

    /** Opens the A1's rule drawer through the title's menu. */
    static ListView openRules(Start.Screens s) {
        // open asserts that the A1 screen is on top before its title menu is used.
        open(s, A1);
        ((TitleActivity) s.top()).getmRightButton().performClick();
        // settle(0) runs the pending main-looper work, so the menu is showing before its item is
        // tapped.
        s.settle(0);
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_add_ifttt)));
        // 1500 ms lets the drawer finish sliding open. The list is looked up only after that, by
        // its id name.
        s.settle(1500);
        return (ListView) s.find(s.root(), "ifttt_listview");
    }

    /** The signed-in home with simulated devices in the family's first room, as adding them leaves it. */
    static Start.Screens homeWith(String... dids) throws Exception {
        // Unlike addVirtual, this path does not use the add-device screens.
        Start.Screens s = Flow.signedInHome();
        // Up to 40 rounds: if btn_start_smart_home is shown it is tapped, otherwise the loop waits
        // 250 ms. If home never shows, the cast a few lines down fails with ClassCastException.
        for (int i = 0; i < 40 && !(s.top() instanceof HomePageActivity); i++) { // the fixture's waits are short under load
            if (!s.tap("btn_start_smart_home")) s.settle(250);
        }
        s.settle(1000);
        HomePageActivity home = (HomePageActivity) s.top();
        // The family comes from HomePageActivity's static field, which is read only after home is
        // on top.
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // get(0) needs the family to have at least one room; an empty room list throws
        // IndexOutOfBoundsException.
        String roomId = new FamilyRoomRelationDao(home.getHelper()).queryFamilyAllRoomList(familyId).get(0).getRoomId();
        for (String did : dids) {
            BLDNADevice d = new BLDNADevice();
            // Example: A1 ends in "04", so n = 4, the MAC is 02:00:00:00:00:04, the id is 4 and
            // the module id is "module-4".
            int n = Integer.parseInt(did.substring(30));
            d.setDid(did);
            d.setMac(String.format("02:00:00:00:00:%02d", n));
            // Each entry is {pid fragment, device type, name}. Any id other than A1, RM or CURTAIN
            // falls through to the plug entry, so SP and unknown ids both become "SP mini".
            String[] kind = did.equals(A1) ? new String[] {"1427", "10004", "A1 sensor"}
                    : did.equals(RM) ? new String[] {"2a27", "10026", "RM pro+"}
                    : did.equals(CURTAIN) ? new String[] {"6c4f", "20332", "Curtain motor"} : new String[] {"2827", "10024", "SP mini"};
            // The fragment sits between 24 leading zeros and "0000", making 32 characters. For the
            // plug this equals SmartPlugTest.SP_PID.
            d.setPid("000000000000000000000000" + kind[0] + "0000");
            d.setType(Integer.parseInt(kind[1]));
            d.setName(kind[2]);
            d.setId(n);
            d.setKey(String.format("005a17e00000000000000000000000%02d", n));
            // The script and UI are downloaded for the pid before the device is inserted, so they
            // are in place before any of its screens are opened.
            BLLet.Controller.downloadScript(d.getPid());
            BLLet.Controller.downloadUI(d.getPid());
            ((EControlApplication) home.getApplication()).mBLDeviceManager.insterDevice(d, roomId, familyId);
            // The home page lists this module, which is linked to the device just inserted by its
            // did and to the room and family found above.
            BLModuleInfo m = new BLModuleInfo();
            m.setModuleId("module-" + n);
            m.setFamilyId(familyId);
            m.setRoomId(roomId);
            m.setName(d.getName());
            m.setIconPath(BLCommonUtils.dnaKitIconUrl("/icon/" + d.getPid() + ".png")); // the product's shortcut icon
            m.setType(3);
            m.setDid(did);
            new BLModuleInfoDao(home.getHelper()).createOrUpdate(m);
        }
        return s;
    }

    /** Opens the A1 sensor's screen as the home page's module does. */
    static void open(Start.Screens s, String did) {
        // The cast needs the top screen to be a BaseActivity, as home is after homeWith.
        BaseActivity home = (BaseActivity) s.top();
        BLDeviceInfo device = ((EControlApplication) home.getApplication()).mBLDeviceManager.queryDeivceFromCache(did);
        // clickDevice is the same path a tap on the home page's module takes.
        new BLModuleDevPresenter(home, home.getHelper()).clickDevice(device);
        until(s, A1HomeActivity.class); // the app asks the device before its screen opens
        s.settle(500);
    }

    /**
     * The view is found by its id name. A missing id ends in a NullPointerException, not an
     * assertion failure.
     */
    private static String text(Start.Screens s, String id) {
        return ((TextView) s.find(s.root(), id)).getText().toString();
    }

    /** Taps the view once it shows (the cloud and the SDK answer in the background). */
    static void tapWhenShown(Start.Screens s, String key) {
        // Up to 50 tries 100 ms apart, about five seconds. This does not fail when the view never
        // shows, so the caller's next until or assertion reports it.
        for (int i = 0; i < 50 && !s.tap(key); i++) {
            s.settle(100);
        }
        s.settle(300);
    }

    static void until(Start.Screens s, Class<?> screen) {
        // Same five-second budget. The assertion message is s.show(), so a failure prints what was
        // on screen instead.
        for (int i = 0; i < 50 && !screen.isInstance(s.top()); i++) {
            s.settle(100);
        }
        assertTrue(s.show(), screen.isInstance(s.top()));
    }

    /**
     * Adds a virtual device from the catalogue's "Virtual devices" as a person does (home, "Add device", the
     * catalogue, the product, save) and opens its module on the home page.
     */
    static Start.Screens addVirtual(String model) {
        // This does not wait for HomePageActivity the way homeWith does; the polling in
        // tapWhenShown covers that wait.
        Start.Screens s = Flow.signedInHome();
        tapWhenShown(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_add));
        until(s, CaptureDeviceActivity.class);
        tapWhenShown(s, "add_device");
        until(s, ProductCategoryListActivity.class);
        ListView categories = (ListView) s.find(s.root(), "dev_listview");
        // Six categories only signal that the cloud's catalogue has arrived. After fifty polls the
        // test goes on with whatever is listed.
        for (int i = 0; i < 50 && categories.getCount() < 6; i++) { // the catalogue comes from the cloud
            s.settle(100);
        }
        categories.setSelection(categories.getCount() - 1); // scrolled down to the last category
        s.settle(0);
        tapWhenShown(s, "Virtual devices");
        until(s, AddProductListActivity.class);
        // Each failed tap drags the list from 80% to 20% of its height, scrolling down, so a
        // product below the fold is reached within fifty tries.
        for (int i = 0; i < 50 && !s.tap(model); i++) { // the list comes from the cloud; a later product is scrolled to
            s.drag("listview", new float[]{0.5f, 0.8f}, new float[]{0.5f, 0.2f});
            s.settle(100);
        }
        until(s, AddModuleCommActivity.class);
        tapWhenShown(s, "done_btn");
        until(s, HomePageActivity.class);
        // The module is found on home by the model's text, the same text tapped in the catalogue.
        tapWhenShown(s, model);
        return s;
    }

    /** The device of the showing screen. */
    static String shownDevice(Start.Screens s) {
        // The device comes from the INTENT_DEVICE extra the screen was opened with; a screen
        // without that extra gives a NullPointerException.
        return ((BLDeviceInfo) s.top().getIntent().getSerializableExtra("INTENT_DEVICE")).getDid();
    }

    /** A value the SDK stand-in keeps for the device. */
    static Object value(String did, String itf) {
        // getDevStatus(itf) builds a query for one interface, dnaControl sends it to the device,
        // and checkOutItfValue takes that interface's value from the reply. The result is read
        // from the device, not from the screen.
        return BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(did, null, BLDevCtrDataUtils.getDevStatus(itf)).getData(), itf);
    }

    @Test
    public void weatherOfTheSetCityIsShown() throws Exception {
        Start.Screens s = addVirtual("Weather");
        until(s, WeatherActivity.class);
        s.settle(500);
        String weather = shownDevice(s);
        // The screen and the device's city interface must both hold the city set by the app.
        assertEquals("杭州", text(s, "city_view")); // the app's city setting, set on the device
        assertEquals("杭州", value(weather, "city"));
        // The expected label is built from the device's own outsidetemp plus "℃", so the test
        // needs no fixed temperature.
        assertEquals(value(weather, "outsidetemp") + "℃", text(s, "weater_temp"));
        assertEquals("Good", text(s, "weater_air")); // PM2.5 40
        assertEquals("40ug/m³", text(s, "weater_pm25"));
        String sunrise = text(s, "sunrise_view"), sunset = text(s, "sunset_view");
        // Sunrise and sunset are checked only by form and hour range, 04 to 07 and 16 to 19, not
        // by exact time.
        assertTrue(sunrise, sunrise.matches("0[4-7]:[0-5]\\d"));
        assertTrue(sunset, sunset.matches("1[6-9]:[0-5]\\d"));
    }

    @Test
    public void ttsTextAddedStoredAndPlayedByAScene() throws Exception {
        Start.Screens s = addVirtual("TTS");
        until(s, TTSDevActivity.class);
        s.settle(500);
        String tts = shownDevice(s);
        assertTrue(s.show().contains("\"Welcome home\"")); // the device's own texts
        ((TitleActivity) s.top()).getmRightButton().performClick(); // "Add"
        s.settle(0);
        s.type("text_view", "Dinner is ready");
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_a1_tts_voice_2)));
        // Saving returns to TTSDevActivity with the new text listed beside the device's own texts.
        assertTrue(s.tap("btn_save"));
        s.settle(500);
        assertTrue(s.top() instanceof TTSDevActivity);
        assertTrue(s.show().contains("\"Dinner is ready\""));
        List<TTSCmdInfo> stored = new TTSCmdInfoDao(((BaseActivity) s.top()).getHelper()).queryForAll();
        // Only the added text is stored in TTSCmdInfoDao, so the count is exactly one. The second
        // voice option is stored as source 1.
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getSoures());

        s.top().onBackPressed();
        until(s, HomePageActivity.class);
        // Builds a scene named "Dinner" from the add menu, with one command: the TTS device's
        // stored text.
        assertTrue(s.tap("btn_add_type"));
        s.settle(0);
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_scene_add)));
        s.settle(0);
        assertTrue(s.tap("name_layout"));
        s.settle(0);
        s.type("nick_name_text", "Dinner");
        assertTrue(s.tap("title_right_button"));
        s.settle(0);
        assertTrue(s.tap("btn_add_command"));
        s.settle(500);
        assertTrue(s.tap("TTS"));
        s.settle(500);
        assertTrue(s.tap("Dinner is ready"));
        s.settle(500);
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_save)));
        s.settle(1500);
        // Tapping the scene on home runs it. After 3 s the result label must read "Done", and the
        // TTS device must hold the text and voice source 1 the scene sent.
        assertTrue(s.tap("Dinner"));
        s.settle(3000);
        assertEquals("Done", text(s, "run_result"));
        assertEquals("Dinner is ready", value(tts, "tts_text"));
        assertEquals(1, value(tts, "tts_soure"));
    }

    @Test
    public void humanReadingsShownAndAStateTextsSet() throws Exception {
        Start.Screens s = addVirtual("Human");
        until(s, HumanActivity.class);
        s.settle(500);
        String human = shownDevice(s);
        assertEquals("Calm", text(s, "human_emotion_view"));
        assertEquals("Comfortable", text(s, "human_air_view"));
        ((TitleActivity) s.top()).getmRightButton().performClick(); // settings
        s.settle(0);
        assertTrue(s.tap("Emotion"));
        s.settle(0);
        // Choosing an emotion opens HumanValueActivity for it. The text typed under "Add" is sent
        // only on back, as the existing comment notes.
        assertTrue(s.tap("Happy"));
        s.settle(500);
        ((TitleActivity) s.top()).getmRightButton().performClick(); // "Add"
        s.settle(0);
        s.type("value_view", "Let's dance");
        s.top().onBackPressed(); // sends the texts, then closes
        s.settle(500);
        assertTrue(s.top() instanceof HumanValueActivity);
        // The device keeps the texts with a trailing "|", so one text reads "Let's dance|".
        assertEquals("Let's dance|", value(human, "human_emotion_1"));
        assertTrue(s.tap("Happy"));
        s.settle(500);
        assertEquals("Let's dance", text(s, "value_view")); // read back from the device
    }

    @Test
    public void a1ReadingsAreShownAndRefreshed() throws Exception {
        Start.Screens s = homeWith(A1);
        // The readings are set before the screen opens, so its first query shows them: 23.5 shows
        // as "23.5" and 41 as "41.0%".
        SimPassthrough.setA1Readings(A1, 23.5f, 41f, 1, 2, 0);
        open(s, A1);
        assertTrue(s.top() instanceof A1HomeActivity);
        assertEquals("23.5", text(s, "tem_text"));
        assertEquals("41.0%", text(s, "hum_text"));

        SimPassthrough.setA1Readings(A1, 27f, 55f, 3, 0, 3);
        // The screen has 3.5 s to query again. A screen that read only once would still show
        // "23.5".
        s.settle(3500);
        assertEquals("27.0", text(s, "tem_text"));
        assertEquals("55.0%", text(s, "hum_text"));
    }

    @Test
    public void a1RuleAddedWithSensorTimeAndCommand() throws Exception {
        Start.Screens s = homeWith(A1, SP);
        open(s, A1);
        ((TitleActivity) s.top()).getmRightButton().performClick(); // the title's settings icon: its menu

        s.settle(0);
        // The menu item is found by its resource string, so the tap follows the app's locale.
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_add_ifttt)));
        s.settle(1500); // the rule drawer slides open; the title button turns to "add"
        ((TitleActivity) s.top()).getmRightButton().performClick();
        s.settle(0);
        assertTrue(s.tap("set_environment_layout"));
        s.settle(0);
        assertTrue(s.tap("Temperature"));
        s.settle(0);
        // "-5°C" is picked from the values, then the "up to -5°C" choice. The saved rule is
        // checked below as sensor type 0 with value -5.
        assertTrue(s.tap("-5°C"));
        s.settle(0);
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_main_up_to, "-5°C")));
        s.settle(0);
        assertTrue(s.tap("set_command_layout"));
        s.settle(500);
        assertTrue(s.tap("SP mini"));
        s.settle(500);
        assertTrue(s.tap("Save")); // the plug's command: power on
        s.settle(500);
        assertTrue(s.tap("set_time_layout"));
        s.settle(0);
        s.tap("btn_time_enable"); // toggles the box (no click listener, so tap answers false)
        assertTrue(s.tap("Save"));
        s.settle(0);
        // With the time box on and no times picked, the range reads 00:00 - 00:00, and the saved
        // rule has timeEnable 1.
        assertEquals("00:00 - 00:00", text(s, "exectue_time"));
        assertTrue(s.tap("Save"));
        s.settle(1000);
        assertTrue(s.top() instanceof A1HomeActivity);
        // The rules are read from the activity's list after the save returns to A1HomeActivity.
        List<A1IFTTT> rules = ((A1HomeActivity) s.top()).mIftttList;
        assertEquals(1, rules.size());
        assertEquals(0, rules.get(0).eairSensorType);
        assertEquals(-5, rules.get(0).eairSensorValueInteger);
        assertEquals(1, rules.get(0).timeEnable);
        // The command's target is the plug, by its MAC without colons.
        assertEquals("020000000001", rules.get(0).mac);
        assertTrue(text(s, "iftt_all").endsWith("SP miniOnNight light:On"));
    }

    @Test
    public void a1RuleDeletedAfterConfirm() throws Exception {
        Start.Screens s = homeWith(A1, SP);
        // Both rules are on the device before the screen opens, so the drawer's list is loaded
        // from the device.
        seedRules(2);
        ListView list = openRules(s);
        assertEquals(2, list.getCount());
        // The listener is called directly with position 0, the first rule, "rule 0".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // a long press on the first rule
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_sure)));
        s.settle(500);
        assertEquals(1, list.getCount());
        BLNetWorkDataParser parser = BLNetWorkDataParser.getInstace();
        // Reads the rules back from the device: getIFTTT builds the request and parseIFTTTList
        // decodes the reply. The survivor must be "rule 1", so the first rule, not the last, was
        // removed.
        List<A1IFTTT> left = parser.parseIFTTTList(BLLet.Controller.dnaPassthrough(A1, null, parser.getIFTTT()).getData()).iftttList;
        assertEquals(1, left.size());
        assertEquals("rule 1", new String(left.get(0).itemName));
    }

    @Test
    public void a1NinthRuleIsRefused() throws Exception {
        Start.Screens s = homeWith(A1, SP);
        // With eight rules already on the device, "add" shows the str_main_eight_linkage_tasks
        // toast and stays on A1HomeActivity instead of opening the editor.
        seedRules(8);
        assertEquals(8, openRules(s).getCount());
        ((TitleActivity) s.top()).getmRightButton().performClick(); // "add"
        s.settle(0);
        assertTrue(s.top() instanceof A1HomeActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_main_eight_linkage_tasks),
                ShadowToast.getTextOfLatestToast());
    }
}
