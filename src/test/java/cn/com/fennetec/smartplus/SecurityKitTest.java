/*
 * Robolectric tests that drive the S1 alarm kit's screens through Start.Screens taps, types and
 * settles, then check the results on the kit and in the cloud. The kit is checked with raw
 * passthrough requests that BLNetWorkDataParser builds and parses, and the cloud with
 * CloudServer's data and its S1 rule store. Each test starts from the reset in cloud(). It may
 * seed sensors with kitHasSensor before kitScreen opens the app, so the kit's home screen lists
 * them. Some tests then seed rules with ruleUses. kitScreen signs in, adds the kit, plug and scene
 * modules to the family's first room, starts the app again and opens the kit.
 */
package cn.com.fennetec.smartplus;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudData;
import cloudstub.CloudServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorAlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SimPassthrough;
import cn.com.fennetec.smartplus.activity.s1.S1AddModuleActivity;
import cn.com.fennetec.smartplus.activity.s1.S1AddSensorActivity;
import cn.com.fennetec.smartplus.activity.s1.S1AllSensorHistoryActivity;
import cn.com.fennetec.smartplus.activity.s1.S1EditSensorNameActivity;
import cn.com.fennetec.smartplus.activity.s1.S1HomeActivity;
import cn.com.fennetec.smartplus.activity.s1.S1MoreActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SetAtHomeWarningActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SensorInfoActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SingleSensorHistoryActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.server.BLSDKUpdateService;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.LoadingActivity;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.activity.DeviceNameEditActivity;
import cn.com.fennetec.smartplus.activity.SelectHourActivity;
import cn.com.fennetec.smartplus.activity.s1.S1AddIFTTTActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SelectDeviceActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SelectSceneActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SelectTimeActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SelectTriggerActivity;
import cn.com.fennetec.smartplus.activity.s1.S1SelectWeeksActivity;
import cn.com.fennetec.smartplus.activity.sp.SpParamSelectActivity;
import cn.com.fennetec.smartplus.http.data.S1CommandDevicelInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandSceneInfo;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The S1 security kit's screens against the simulated kit (stubs/sdk-devices.json) and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityKitTest {

    /**
     * The kit's did: ask sends every passthrough to it, and kitScreen registers it as the "Alarm
     * kit" module.
     */
    static final String S1 = "00000000000000000000020000000003";

    /**
     * The plug's did: it is registered as "Lamp" and is the target of every scene step kitScreen
     * adds.
     */
    static final String SP = "00000000000000000000020000000001";

    /**
     * The plug's pid: module builds the icon path from it, and kitScreen waits for the script file
     * stored under it.
     */
    static final String SP_PID = "00000000000000000000000028270000";

    /**
     * One parser shared by every helper and test, both to build request bytes and to parse the
     * kit's replies.
     */
    static final BLNetWorkDataParser PARSER = BLNetWorkDataParser.getInstace();

    /**
     * Runs before each test, so sensors and rules seeded by one test never reach the next;
     * kitScreen and the helpers call CloudServer.start() again to reach its data.
     */
    @Before
    public void cloud() {
        CloudServer.start();
        SimPassthrough.reset(); // a new kit: no sensors or rules of the tests before
    }

    private static String text(int id) {
        // Resolves the app's own string resource, so taps and assertions use the same text the
        // screens display.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] ask(byte[] request) {
        // Sends one request to the kit's did and returns the reply's payload; every kit check
        // pairs a PARSER builder with the matching parse method through this call.
        return BLLet.Controller.dnaPassthrough(S1, null, request).getData();
    }

    /** Puts a sensor on the kit as S1AddSensorActivity builds it (vendor 1, product 33, one master sub-sensor). */
    private static void kitHasSensor(long deviceId) throws Exception {
        // The default name, for tests that never look for the sensor by name.
        kitHasSensor(deviceId, "Motion sensor");
    }

    /**
     * Builds the sensor record the way the add-sensor screen does and stores it straight on the
     * kit, without going through the app.
     */
    private static void kitHasSensor(long deviceId, String name) throws Exception {
        S1SensorInfo sensor = new S1SensorInfo();
        sensor.setDevice_id(deviceId);
        sensor.setVendor_id(1);
        sensor.setProduct_id(33);
        // The name is stored as UTF-8 bytes, and the tests read it back with new String(getName(),
        // ...).
        sensor.setName(name.getBytes("utf-8"));
        S1SubSensorInfo sub = new S1SubSensorInfo();
        sub.setMaster(1);
        sub.setLen(1);
        ArrayList<S1SubSensorInfo> subs = new ArrayList<S1SubSensorInfo>();
        subs.add(sub);
        sensor.setSub(subs);
        // The reply is not parsed; callers find the sensor afterwards with onKit.
        ask(PARSER.s1AddNewSensor(sensor));
    }

    /**
     * Fetches the kit's whole sensor list on each call and scans it for the device id. It returns
     * null when the id is absent, and callers that chain getIndex() on the result need the sensor
     * to be there.
     */
    private static S1SensorInfo onKit(long deviceId) {
        for (S1SensorInfo sensor : PARSER.s1ParseSensorList(ask(PARSER.s1GetSensorList()))) {
            if (sensor.getDevice_id() == deviceId) return sensor;
        }
        return null;
    }

    /**
     * Signed in on the home page; another phone of the family has put the kit (module "Alarm kit"), the SP plug
     * (module "Lamp") and the named scenes (each switching the lamp on) in its first room; the app started again
     * shows them; the kit's module tapped opens its screen.
     */
    private static Start.Screens kitScreen(String... scenes) {
        // Signs in first, so HomePageActivity.mBlFamilyInfo holds the family that the modules
        // below are added to.
        Flow.signedInHome();
        CloudData cloud = CloudServer.start().getData();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // All modules and scenes go into the family's first room, the one whose roomid comes first
        // in roominfo.
        String roomId = cloud.getFamilyData(familyId).getJSONArray("roominfo").getJSONObject(0).getString("roomid");
        // The device type and pid passed here are the ones the home page receives for each device;
        // module derives the terminal id and the key from the did's last two characters.
        module(cloud, familyId, roomId, "Alarm kit", S1, "02:00:00:00:00:03", "00000000000000000000000022270000", 10018);
        module(cloud, familyId, roomId, "Lamp", SP, "02:00:00:00:00:01", SP_PID, 10024);
        for (String scene : scenes) {
            JSONObject step = new JSONObject();
            step.put("did", SP);
            step.put("content", "{\"name\":\"Lamp on\",\"delay\":0,\"cmdParamList\":[{\"act\":\"set\",\"params\":[\"pwr\"],"
                    + "\"vals\":[[{\"idx\":1,\"val\":1}]]}]}");
            // Scenes are added as modules of type 5, and devices are added by module as type 3.
            // Each scene's single step goes in moduledev, just as a device's did does.
            JSONObject module = JSON.parseObject("{moduletype:5}");
            module.put("name", scene);
            module.put("roomid", roomId);
            module.put("moduledev", java.util.Collections.singletonList(step));
            cloud.addModule(familyId, module, null);
        }
        // Read after every addition, so it is the version the restarted home page must reach
        // before the loop below stops.
        String version = cloud.getFamilyData(familyId).getJSONObject("familyinfo").getString("version");
        Start.Screens s = null;
        // started again until the home page holds the family's new version: the home page's switch to the family it
        // read at its start comes 600 ms later and, when the cloud update is done by then, brings the old version back
        for (int start = 0; start < 3 && (s == null || !version.equals(HomePageActivity.mBlFamilyInfo.getVersion())); start++) {
            // Each pass starts the app afresh from LoadingActivity. It waits up to 50 × 200 ms =
            // 10 s for the kit's module to appear, and there are at most three passes.
            s = new Start.Screens(LoadingActivity.class);
            for (int i = 0; i < 50 && s.find(s.root(), "Alarm kit") == null; i++) s.settle(200);
            s.settle(700); // the home page shows the family after 600 ms
        }
        // the home page starts BLSDKUpdateService for the family's devices' scripts
        for (int i = 0; i < 30 && !new File(BLStorageUtils.getScriptAbsolutePath(SP_PID)).exists(); i++) s.settle(100);
        assertTrue(s.tap("Alarm kit"));
        // Tapping the module must open the kit's home screen within 3 s; the extra 500 ms lets
        // that screen take its first data from the kit.
        assertTrue(s.settleUntil(3000, S1HomeActivity.class));
        s.settle(500);
        return s;
    }

    /**
     * Adds one device to the cloud family together with a type-3 module that names it in
     * moduledev, so the home page lists the module under the given name and room.
     */
    private static void module(CloudData cloud, String familyId, String roomId, String name, String did, String mac,
                               String pid, int type) {
        JSONObject dev = new JSONObject();
        dev.put("did", did);
        dev.put("mac", mac);
        dev.put("pid", pid);
        dev.put("devtype", type);
        dev.put("name", name);
        dev.put("aeskey", "005a17e00000000000000000000000" + did.substring(30));
        // Taken from the did's last two characters: "03" gives 3 for the kit, and "01" gives 1 for
        // the plug.
        dev.put("terminalid", Integer.parseInt(did.substring(30)));
        dev.put("roomid", roomId);
        JSONObject module = JSON.parseObject("{moduletype:3,followdev:1}");
        module.put("name", name);
        module.put("icon", BLCommonUtils.dnaKitIconUrl("/icon/" + pid + ".png")); // the product's shortcut icon
        module.put("roomid", roomId);
        // The module points at its device by did alone; addModule also receives the full device
        // record dev.
        module.put("moduledev", JSON.parseArray("[{did:'" + did + "'}]"));
        cloud.addModule(familyId, module, dev);
    }

    @Test
    public void alarmIsClearedAndArmModeSetOnTheKit() throws Exception {
        // The sensor is seeded and put in alarm on the kit before the app starts, so the kit
        // screen opens already alarming.
        kitHasSensor(2);
        SimPassthrough.setS1SensorAlarm(S1, (int) onKit(2).getIndex(), 1);
        Start.Screens s = kitScreen();
        assertTrue(s.find(s.root(), "Motion sensor") != null);

        // while alarming, the safety button clears the alarm instead of opening the history
        assertTrue(s.tap("check_safe_data_img"));
        s.settle(500);
        assertTrue(s.top() instanceof S1HomeActivity);
        // After the clear, every alarm state on the kit must read 0; with one seeded sensor, the
        // loop checks that sensor.
        for (S1SensorAlarmState state : PARSER.s1ParseGetSensorAlarmState(ask(PARSER.s1GetSensorAlarmState())).getStatusList()) {
            assertEquals(0, state.getStatus());
        }

        assertTrue(s.tap(text(R.string.str_s1_arm_mode)));
        s.settle(0);
        // Taps the first choice of the arm-mode list, as the app's resources order it.
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.s1_config_protect_array)[0]));
        s.settle(500);
        assertEquals(2, PARSER.s1parseSystemConfig(ask(PARSER.s1GetSystemConfig()))[0]); // away
    }

    @Test
    public void sensorAddedByTypedQrCodeIsOnTheKitAndListed() {
        Start.Screens s = kitScreen();
        // The title's right icon opens the kit's menu; "s1_add_parts" is the menu entry that leads
        // to code entry.
        assertTrue(s.tap("iv_right"));
        s.settle(0);
        assertTrue(s.tap("s1_add_parts"));
        s.settle(0);
        s.type(text(R.string.manual_input_txt), "BL00013100000001"); // vendor 1, door sensor, device 1
        s.tap(text(R.string.str_common_ok));
        assertTrue(s.settleUntil(3000, S1AddSensorActivity.class));
        s.tap(text(R.string.str_common_next));
        assertTrue(s.settleUntil(3000, S1AddModuleActivity.class));
        s.type("module_name_view", "Front door");
        // The module's room is picked by the room name the screen shows.
        s.tap("Living room");
        s.tap(text(R.string.str_common_save));
        assertTrue(s.settleUntil(3000, S1HomeActivity.class));
        s.settle(500);

        assertTrue(s.find(s.root(), "Front door") != null);
        // The name typed for the module is the one written into the sensor's record on the kit.
        assertEquals("Front door", new String(onKit(1).getName()));
    }

    @Test
    public void qrCodeOfASensorAlreadyOnTheKitIsNotAddedAgain() throws Exception {
        kitHasSensor(7);
        Start.Screens s = kitScreen();
        s.tap("iv_right");
        s.settle(0);
        s.tap("s1_add_parts");
        s.settle(0);
        // Names device 7, which the test seeded on the kit before the app started, so adding it
        // again must be refused.
        s.type(text(R.string.manual_input_txt), "BL00012100000007");
        s.tap(text(R.string.str_common_ok));
        s.settle(1500);
        // The app never leaves the kit screen: no add-sensor screen opens, and only the hint toast
        // is shown.
        assertTrue(s.top() instanceof S1HomeActivity);
        assertEquals(text(R.string.s1_add_sensor_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensorHistoryShownThenSensorRenamedDelayedAndArmed() throws Exception {
        kitHasSensor(3, "Stairs sensor");
        Start.Screens s = kitScreen();
        // the opening check steps the score up to the kit's rating, for one sensor "good"; then the check image stays
        String rating = "70" + text(R.string.s1_security_level_good);
        // Allows up to 20 s, because the score climbs in steps before it reaches the rating.
        assertTrue(shows(s, rating, 20000));
        s.settle(1500);
        assertTrue(s.find(s.root(), rating) == null && s.find(s.root(), "check_safe_data_img") != null);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // Device 3, vendor 1 and product 33 match the sensor seeded above, and today's date puts
        // the entry in the all-sensor history, which shows today only.
        CloudServer.start().getS1().addHistory(3, 1, 33, today + " 12:00:00", "Someone");

        assertTrue(s.tap("check_safe_data_img")); // no alarm: every sensor's history of today
        assertTrue(s.settleUntil(3000, S1AllSensorHistoryActivity.class));
        // The all-sensor row joins the sensor's name with its event in lower case.
        assertTrue(shows(s, "Stairs sensor someone"));
        s.tap("title_left_button");
        assertTrue(s.settleUntil(3000, S1HomeActivity.class));

        // Tapping the sensor's row opens that sensor's own history, where the event shows as
        // stored.
        assertTrue(s.tap("Stairs sensor"));
        assertTrue(s.settleUntil(3000, S1SingleSensorHistoryActivity.class));
        assertTrue(shows(s, "Someone"));
        assertTrue(s.tap(text(R.string.more_set)));
        assertTrue(s.settleUntil(3000, S1SensorInfoActivity.class));

        assertTrue(shows(s, "sensor_name_layout") && s.tap("sensor_name_layout"));
        assertTrue(s.settleUntil(3000, S1EditSensorNameActivity.class));
        s.type("sensor_name", "Hall motion");
        s.tap(text(R.string.str_common_save));
        assertTrue(s.settleUntil(3000, S1SensorInfoActivity.class));
        assertTrue(shows(s, "Hall motion"));
        // The rename is written to the kit's record, not only shown on the screen.
        assertEquals("Hall motion", new String(onKit(3).getName(), "utf-8"));

        String sixMinutes = String.format(text(R.string.format_minute), 6); // as the screen shows the kit's delay
        assertTrue(shows(s, "state_change_delay_layout") && s.tap("state_change_delay_layout"));
        s.settle(0);
        assertTrue(s.tap(sixMinutes));
        assertTrue(shows(s, sixMinutes));
        // The six-minute choice is stored on the kit as 6 × 60 = 360 in the first delay slot of
        // the sensor's index.
        assertEquals(360, PARSER.s1SensorDelayParse(ask(PARSER.s1QuerySensorDelayInfo((int) onKit(3).getIndex()))).getDelays()[0]);

        assertTrue(s.tap("btn_out_home_warning"));
        s.settle(300);
        assertEquals(2, onKit(3).getProtect()); // armed while away
    }

    /** The kit's menu, "rules": the rule drawer, pulled down twice (a row names its sensor once its type is known). */
    private static ListView openRules(Start.Screens s) {
        assertTrue(s.tap("iv_right"));
        s.settle(0);
        assertTrue(s.tap("s1_linkage"));
        DrawerLayout drawer = (DrawerLayout) s.find(s.root(), "id_drawerLayout");
        // Opened without animation, so the drawer is fully open before any find or tap.
        drawer.openDrawer(Gravity.RIGHT, false); // the slide the tap began moves as views are drawn: done at once
        drawer.requestLayout();
        s.settle(100);
        ((PtrFrameLayout) s.find(s.root(), "ptr_layout")).autoRefresh();
        s.settle(500);
        ((PtrFrameLayout) s.find(s.root(), "ptr_layout")).autoRefresh();
        s.settle(300);
        // The list is returned so callers can count its rows and send a long press to one of them.
        return (ListView) s.find(s.root(), "ifttt_list");
    }

    /** The rules on the kit. */
    private static List<S1IFTTT> kitRules() {
        // Asks the kit afresh on every call, so counts taken before and after a save reflect the
        // kit's list at that moment.
        return PARSER.s1ParseIftttList(ask(PARSER.s1GetIfttt()));
    }

    /** The rule details the cloud keeps for a rule on the kit. */
    private static S1CloudIftttInfo inCloud(S1IFTTT rule) {
        // The rule's id bytes, as a hex string, are the key the cloud keeps the details under. A
        // missing entry gives null, and the update test uses that to show the old details are
        // gone.
        String json = CloudServer.start().getS1().getRule(BLCommonUtils.bytesToHexString(rule.getId()));
        return json == null ? null : JSON.parseObject(json, S1CloudIftttInfo.class);
    }

    /** Saves the open screen with its title's "Save" and waits for the screen it returns to. */
    private static void save(Start.Screens s, Class<?> back) {
        assertTrue(s.tap(text(R.string.str_common_save)));
        // s.show() is the failure message, so a screen that never returns prints what is open;
        // saves get 5 s, not 3.
        assertTrue(s.show(), s.settleUntil(5000, back));
    }

    @Test
    public void ruleAddedWithSensorTimeWeekdaysAndPlugIsOnTheKitInTheCloudAndListed() throws Exception {
        kitHasSensor(6, "Hall sensor");
        Start.Screens s = kitScreen();
        // Counted on the kit before the new rule is added, so the check after the save needs
        // exactly one more rule.
        int before = kitRules().size();
        openRules(s);
        assertTrue(s.tap("btn_add"));
        assertTrue(s.settleUntil(3000, S1AddIFTTTActivity.class));

        assertTrue(s.tap("set_environment_layout")); // when the hall sensor sees someone
        assertTrue(s.settleUntil(3000, S1SelectTriggerActivity.class));
        assertTrue(shows(s, "Hall sensor") && s.tap("Hall sensor"));
        s.settle(0);
        assertTrue(s.tap("Someone"));
        save(s, S1AddIFTTTActivity.class);

        assertTrue(s.tap("set_time_layout")); // from 22:00 to 06:30, weekdays
        assertTrue(s.settleUntil(3000, S1SelectTimeActivity.class));
        s.tap("btn_time_enable"); // a box: toggled, no click listener
        assertTrue(s.tap("time_layout"));
        assertTrue(s.settleUntil(3000, SelectHourActivity.class));
        assertTrue(s.tap("set_start_time_layout"));
        ((TimePicker) s.find(s.root(), "data_picker")).setHour(22);
        assertTrue(s.tap("set_end_time_layout"));
        ((TimePicker) s.find(s.root(), "data_picker")).setHour(6);
        ((TimePicker) s.find(s.root(), "data_picker")).setMinute(30);
        // Saving the hour screen returns to the time screen with the window set; the weekdays are
        // chosen separately.
        save(s, S1SelectTimeActivity.class);
        assertTrue(s.tap("set_weeks_layout"));
        assertTrue(s.settleUntil(3000, S1SelectWeeksActivity.class));
        assertTrue(shows(s, "Sun") && s.tap("Sat") && s.tap("Sun")); // every day at first: the weekend off
        // Leaves the weekday screen by its back button, with no save; the time screen's save below
        // stores the days.
        assertTrue(s.tap("title_left_button"));
        assertTrue(s.settleUntil(3000, S1SelectTimeActivity.class));
        save(s, S1AddIFTTTActivity.class);

        assertTrue(s.tap("set_command_layout")); // then the lamp on
        assertTrue(s.settleUntil(3000, S1SelectDeviceActivity.class));
        assertTrue(shows(s, "Lamp") && s.tap("Lamp"));
        assertTrue(s.settleUntil(3000, SpParamSelectActivity.class));
        // Two saves unwind the screens: the plug's commands back to the device choice, then the
        // device choice back to the rule.
        save(s, S1SelectDeviceActivity.class);
        save(s, S1AddIFTTTActivity.class);
        // The window runs across midnight and is shown as start, dash, end.
        assertEquals("22:00 - 06:30", String.valueOf(((TextView) s.find(s.root(), "exectue_time")).getText()));
        save(s, S1HomeActivity.class);

        List<S1IFTTT> rules = kitRules();
        assertEquals(before + 1, rules.size());
        // The new rule is taken as the last one in the kit's list.
        S1CloudIftttInfo rule = inCloud(rules.get(rules.size() - 1));
        assertEquals(6, rule.getSensorList().get(0).getDevice_id());
        assertEquals(1, rule.getSensorList().get(0).getDecimal()); // someone
        assertEquals(1, rule.getTimerEnable());
        // Compared in minutes of the day, so hour and minute are both checked: 22 × 60 = 1320.
        assertEquals(22 * 60, rule.getStartTimerHour() * 60 + rule.getStartTimerMin());
        // 6 × 60 + 30 = 390, from the hour and minute set on the picker.
        assertEquals(6 * 60 + 30, rule.getEndTimerHour() * 60 + rule.getEndTimerMin());
        // Five days on and the last two off, after Sat and Sun were tapped off in an all-on list.
        assertEquals("[1, 1, 1, 1, 1, 0, 0]", java.util.Arrays.toString(rule.getWeek()));
        S1CommandDevicelInfo lamp = rule.getCommandInfo().getDeviceCommandList().get(0);
        // The Lamp's mac from kitScreen, with its colons removed.
        assertEquals("020000000001", lamp.getMac());
        assertTrue(shows(s, "Hall sensor Someone") && shows(s, lamp.getCommandName()));
    }

    @Test
    public void ruleWithoutAnActionIsNotSaved() throws Exception {
        kitHasSensor(9, "Attic sensor");
        Start.Screens s = kitScreen();
        openRules(s);
        assertTrue(s.tap("btn_add"));
        assertTrue(s.settleUntil(3000, S1AddIFTTTActivity.class));
        assertTrue(s.tap("set_environment_layout"));
        assertTrue(s.settleUntil(3000, S1SelectTriggerActivity.class));
        assertTrue(shows(s, "Attic sensor") && s.tap("Attic sensor"));
        s.settle(0);
        assertTrue(s.tap("Someone"));
        save(s, S1AddIFTTTActivity.class);
        assertTrue(s.tap(text(R.string.str_common_save)));
        s.settle(300);
        // Saving a rule that has a trigger but no action only shows the toast; the screen stays
        // open and nothing reaches the kit.
        assertEquals(text(R.string.please_set_order), ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof S1AddIFTTTActivity);
        assertEquals(0, kitRules().size());
    }

    @Test
    public void ruleUpdatedToRunASceneIsReplacedOnTheKitAndInTheCloud() throws Exception {
        kitHasSensor(8, "Back door sensor");
        Start.Screens s = kitScreen("All on");
        // Seeded after kitScreen, then taken as the last rule on the kit, so it is the rule being
        // edited.
        ruleUses(8);
        List<S1IFTTT> before = kitRules();
        S1IFTTT old = before.get(before.size() - 1);
        openRules(s);
        assertTrue(shows(s, "Back door sensor Nobody") && s.tap("Back door sensor Nobody"));
        assertTrue(s.settleUntil(3000, S1AddIFTTTActivity.class));
        assertTrue(shows(s, "Back door sensor Nobody"));

        assertTrue(s.tap("set_command_layout"));
        assertTrue(s.settleUntil(3000, S1SelectDeviceActivity.class));
        // Scenes are reached from the device choice screen, through its add-scene entry.
        assertTrue(s.tap(text(R.string.str_add_scene)));
        assertTrue(s.settleUntil(3000, S1SelectSceneActivity.class));
        assertTrue(shows(s, "All on") && s.tap("All on"));
        save(s, S1SelectDeviceActivity.class);
        assertTrue(shows(s, "All on"));
        save(s, S1AddIFTTTActivity.class);
        save(s, S1HomeActivity.class);

        List<S1IFTTT> rules = kitRules();
        // The count is unchanged, so the save replaced the rule on the kit instead of adding one.
        assertEquals(before.size(), rules.size());
        S1IFTTT updated = null;
        // Matched by the kit's index, not by id, because the old id's cloud details are gone after
        // the update.
        for (S1IFTTT r : rules) if (r.getIndex() == old.getIndex()) updated = r;
        assertTrue(inCloud(old) == null); // the old details replaced
        S1CloudIftttInfo rule = inCloud(updated);
        assertEquals(8, rule.getSensorList().get(0).getDevice_id());
        S1CommandSceneInfo scene = rule.getCommandInfo().getSceneCommandList().get(0);
        assertEquals("All on", scene.getName());
        // The scene's single step from kitScreen targets the Lamp.
        assertEquals("020000000001", scene.getContent().get(0).getMac()); // its step: the lamp
        assertTrue(shows(s, "All on"));
    }

    /** Puts a rule triggered by the sensor in the cloud and on the kit, as S1AddIFTTTActivity saves one. */
    private static void ruleUses(long deviceId) throws Exception {
        S1IftttSensorInfo trigger = new S1IftttSensorInfo();
        trigger.setVendor_id(1);
        trigger.setProduct_id(33);
        trigger.setDevice_id(deviceId);
        // For example, a sensor at index 2 gives (2 − 1) × 4 = 4.
        trigger.setSensor((int) (onKit(deviceId).getIndex() - 1) * 4); // the kit's sub-sensor number (4 per sensor)
        S1CloudIftttInfo rule = new S1CloudIftttInfo();
        rule.setIftttName("Hall light");
        rule.getSensorList().add(trigger);
        String id = CloudServer.start().getS1().addRule(com.alibaba.fastjson.JSON.toJSONString(rule));
        // The cloud's hex id is turned back into bytes for the kit, together with fixed bytes as
        // the second argument.
        ask(PARSER.s1AddIfttt(BLCommonUtils.parseStringToByte(id), "http://rules".getBytes("utf-8")));
    }

    @Test
    public void sensorUsedByARuleIsKeptWhenTheWarningIsDeclined() throws Exception {
        kitHasSensor(4, "Porch sensor");
        Start.Screens s = kitScreen();
        ruleUses(4);
        s.tap("Porch sensor");
        s.settleUntil(3000, S1SingleSensorHistoryActivity.class);
        s.tap(text(R.string.more_set));
        s.settleUntil(3000, S1SensorInfoActivity.class);
        // Delete is tapped while a rule still uses the sensor, so the warning must appear.
        assertTrue(shows(s, "btn_delete") && s.tap("btn_delete"));
        assertTrue(shows(s, text(R.string.error_delete_sensor)));
        assertTrue(s.tap(text(R.string.str_common_cancel)));
        s.settle(300);
        // Declining the warning leaves the sensor on the kit and keeps the sensor's settings
        // screen open.
        assertTrue(onKit(4) != null);
        assertTrue(s.top() instanceof S1SensorInfoActivity);
    }

    @Test
    public void ruleIsListedAndDeletedFromTheKit() throws Exception {
        kitHasSensor(5, "Garage sensor");
        Start.Screens s = kitScreen();
        ruleUses(5);
        // The kit's rule count before the list opens; the list must show exactly these rules.
        int rules = PARSER.s1ParseIftttList(ask(PARSER.s1GetIfttt())).size();
        ListView list = openRules(s);
        assertTrue(shows(s, "Garage sensor Nobody")); // the rule's trigger, from its cloud details
        assertEquals(rules, list.getAdapter().getCount());

        // The row's position in the adapter, found from the view that shows the rule's trigger
        // text.
        int at = list.getPositionForView(s.find(s.root(), "Garage sensor Nobody")); // held down
        // The adapter position is turned into a child index by subtracting the first visible
        // position; at 3 with 1 first visible, that is child 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
        assertTrue(s.tap(text(R.string.str_common_sure)));
        s.settle(500);
        // After the confirm, the rule is gone from both the kit and the list.
        assertEquals(rules - 1, PARSER.s1ParseIftttList(ask(PARSER.s1GetIfttt())).size());
        assertEquals(rules - 1, list.getAdapter().getCount());
    }

    @Test
    public void entryDelayAndAlarmNoticeSavedOnTheKit() throws Exception {
        Start.Screens s = kitScreen();
        // Baseline read before any tap, so the expected values below follow from the kit's state
        // at the start.
        int[] config = PARSER.s1parseSystemConfig(ask(PARSER.s1GetSystemConfig()));
        int notice = PARSER.s1ParseGetAlarmNoticeTime(ask(PARSER.s1GetAlarmNoticeTime())).getDisable();
        assertTrue(s.tap("iv_right"));
        s.settle(0);
        assertTrue(s.tap("s1_common_setting"));
        assertTrue(s.settleUntil(3000, S1MoreActivity.class));
        assertTrue(s.tap("btn_warnning_setting"));
        assertTrue(s.settleUntil(3000, S1SetAtHomeWarningActivity.class));
        s.settle(500);
        assertTrue(s.tap("btn_s1_warning_delay"));
        // Both switches are tapped once, so each saved value must flip.
        assertTrue(s.tap("btn_s1_alarm_time"));
        s.tap(text(R.string.str_common_save));
        assertTrue(s.settleUntil(3000, S1MoreActivity.class));
        int[] saved = PARSER.s1parseSystemConfig(ask(PARSER.s1GetSystemConfig()));
        // If both config[4] and config[5] start at 0, the delay must save as 5; otherwise it must
        // save as 0.
        assertEquals(config[4] == 0 && config[5] == 0 ? 5 : 0, saved[4]); // the delay switched: on at 5:00, or off
        // 1 − notice flips a disable flag of 0 to 1, and 1 to 0.
        assertEquals(1 - notice, PARSER.s1ParseGetAlarmNoticeTime(ask(PARSER.s1GetAlarmNoticeTime())).getDisable());
    }

    @Test
    public void kitRenamedFromItsSettingsInTheCloudAndOnItsSettings() throws Exception {
        Start.Screens s = kitScreen();
        assertTrue(s.tap("iv_right"));
        s.settle(0);
        assertTrue(s.tap("s1_common_setting"));
        assertTrue(s.settleUntil(3000, S1MoreActivity.class));
        // The settings screen shows the kit's module name and its room.
        assertTrue(shows(s, "Alarm kit") && shows(s, "Living room"));
        assertTrue(s.tap("Alarm kit"));
        assertTrue(s.settleUntil(3000, DeviceNameEditActivity.class));
        s.type("device_name", "Hall alarm");
        save(s, S1MoreActivity.class);
        assertTrue(shows(s, "Hall alarm"));
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        com.alibaba.fastjson.JSONArray modules = CloudServer.start().getData().getFamilyData(familyId).getJSONArray("moduleinfo");
        boolean renamed = false;
        // Any module in the family named "Hall alarm" counts, since the only rename in the test is
        // the kit's.
        for (int i = 0; i < modules.size(); i++) renamed |= "Hall alarm".equals(modules.getJSONObject(i).getString("name"));
        assertTrue(renamed);
    }

    /** Settles until the screen shows the text or id (at most 3 s). */
    private static boolean shows(Start.Screens s, String key) {
        return shows(s, key, 3000);
    }

    private static boolean shows(Start.Screens s, String key, long ms) {
        // Settles in 100 ms steps until the key is found or ms has passed: up to 30 steps for 3000
        // ms, and 200 for the 20000 ms rating wait.
        for (long t = 0; t < ms && s.find(s.root(), key) == null; t += 100) s.settle(100);
        // A last lookup decides the result, so a key that appears during the final settle still
        // counts.
        return s.find(s.root(), key) != null;
    }
}
