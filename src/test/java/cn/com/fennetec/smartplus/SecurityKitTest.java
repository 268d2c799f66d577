package cn.com.fennetec.smartplus;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;

import cloudstub.CloudServer;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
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
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The S1 security kit's screens against the simulated kit (stubs/sdk-devices.json) and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityKitTest {

    static final String S1 = "00000000000000000000020000000003";

    static final BLNetWorkDataParser PARSER = BLNetWorkDataParser.getInstace();

    @Before
    public void cloud() {
        CloudServer.start();
        // S1HomeActivity's rotation never ends: frames come only as the clock moves, one per 16 ms as on a phone
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] ask(byte[] request) {
        return BLLet.Controller.dnaPassthrough(S1, null, request).getData();
    }

    /** Puts a sensor on the kit as S1AddSensorActivity builds it (vendor 1, product 33, one master sub-sensor). */
    private static void kitHasSensor(long deviceId) throws Exception {
        kitHasSensor(deviceId, "Motion sensor");
    }

    private static void kitHasSensor(long deviceId, String name) throws Exception {
        S1SensorInfo sensor = new S1SensorInfo();
        sensor.setDevice_id(deviceId);
        sensor.setVendor_id(1);
        sensor.setProduct_id(33);
        sensor.setName(name.getBytes("utf-8"));
        S1SubSensorInfo sub = new S1SubSensorInfo();
        sub.setMaster(1);
        sub.setLen(1);
        ArrayList<S1SubSensorInfo> subs = new ArrayList<S1SubSensorInfo>();
        subs.add(sub);
        sensor.setSub(subs);
        ask(PARSER.s1AddNewSensor(sensor));
    }

    private static S1SensorInfo onKit(long deviceId) {
        for (S1SensorInfo sensor : PARSER.s1ParseSensorList(ask(PARSER.s1GetSensorList()))) {
            if (sensor.getDevice_id() == deviceId) return sensor;
        }
        return null;
    }

    /** Signed in on the home page, then the kit's screen as the S1 module opens it (device and sensor list). */
    private static Start.Screens kitScreen() {
        Start.Screens s = Flow.signedInHome();
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(S1);
        device.setPid("00000000000000000000000022270000");
        device.setMac("02:00:00:00:00:03");
        device.setName("S1 security kit");
        Intent intent = new Intent(s.top(), S1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_OBJECT", PARSER.s1ParseSensorList(ask(PARSER.s1GetSensorList())));
        s.top().startActivity(intent);
        s.settleUntil(3000, S1HomeActivity.class);
        s.settle(500);
        return s;
    }

    @Test
    public void alarmIsClearedAndArmModeSetOnTheKit() throws Exception {
        kitHasSensor(2);
        SimPassthrough.setS1SensorAlarm(S1, (int) onKit(2).getIndex(), 1);
        Start.Screens s = kitScreen();
        assertTrue(s.find(s.root(), "Motion sensor") != null);

        // while alarming, the safety button clears the alarm instead of opening the history
        assertTrue(s.tap("check_safe_data_img"));
        s.settle(500);
        assertTrue(s.top() instanceof S1HomeActivity);
        for (S1SensorAlarmState state : PARSER.s1ParseGetSensorAlarmState(ask(PARSER.s1GetSensorAlarmState())).getStatusList()) {
            assertEquals(0, state.getStatus());
        }

        assertTrue(s.tap(text(R.string.str_s1_arm_mode)));
        s.settle(0);
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.s1_config_protect_array)[0]));
        s.settle(500);
        assertEquals(2, PARSER.s1parseSystemConfig(ask(PARSER.s1GetSystemConfig()))[0]); // away
    }

    @Test
    public void sensorAddedByTypedQrCodeIsOnTheKitAndListed() {
        Start.Screens s = kitScreen();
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
        s.tap("Living room");
        s.tap(text(R.string.str_common_save));
        assertTrue(s.settleUntil(3000, S1HomeActivity.class));
        s.settle(500);

        assertTrue(s.find(s.root(), "Front door") != null);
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
        s.type(text(R.string.manual_input_txt), "BL00012100000007");
        s.tap(text(R.string.str_common_ok));
        s.settle(1500);
        assertTrue(s.top() instanceof S1HomeActivity);
        assertEquals(text(R.string.s1_add_sensor_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensorHistoryShownThenSensorRenamedDelayedAndArmed() throws Exception {
        kitHasSensor(3, "Stairs sensor");
        Start.Screens s = kitScreen();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        CloudServer.start().getS1().addHistory(3, 1, 33, today + " 12:00:00", "Someone");

        assertTrue(s.tap("check_safe_data_img")); // no alarm: every sensor's history of today
        assertTrue(s.settleUntil(3000, S1AllSensorHistoryActivity.class));
        assertTrue(shows(s, "Stairs sensor someone"));
        s.tap("title_left_button");
        assertTrue(s.settleUntil(3000, S1HomeActivity.class));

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
        assertEquals("Hall motion", new String(onKit(3).getName(), "utf-8"));

        String sixMinutes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.s1_sensor_state_change_delay_array)[1];
        assertTrue(shows(s, "state_change_delay_layout") && s.tap("state_change_delay_layout"));
        s.settle(0);
        assertTrue(s.tap(sixMinutes));
        assertTrue(shows(s, sixMinutes));
        assertEquals(360, PARSER.s1SensorDelayParse(ask(PARSER.s1QuerySensorDelayInfo((int) onKit(3).getIndex()))).getDelays()[0]);

        assertTrue(s.tap("btn_out_home_warning"));
        s.settle(300);
        assertEquals(2, onKit(3).getProtect()); // armed while away
    }

    /** Puts a rule triggered by the sensor in the cloud and on the kit, as S1AddIFTTTActivity saves one. */
    private static void ruleUses(long deviceId) throws Exception {
        S1IftttSensorInfo trigger = new S1IftttSensorInfo();
        trigger.setVendor_id(1);
        trigger.setProduct_id(33);
        trigger.setDevice_id(deviceId);
        trigger.setSensor((int) (onKit(deviceId).getIndex() - 1) * 4); // the kit's sub-sensor number (4 per sensor)
        S1CloudIftttInfo rule = new S1CloudIftttInfo();
        rule.setIftttName("Hall light");
        rule.getSensorList().add(trigger);
        String id = CloudServer.start().getS1().addRule(com.alibaba.fastjson.JSON.toJSONString(rule));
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
        assertTrue(shows(s, "btn_delete") && s.tap("btn_delete"));
        assertTrue(shows(s, text(R.string.error_delete_sensor)));
        assertTrue(s.tap(text(R.string.str_common_cancel)));
        s.settle(300);
        assertTrue(onKit(4) != null);
        assertTrue(s.top() instanceof S1SensorInfoActivity);
    }

    @Test
    public void ruleIsListedAndDeletedFromTheKit() throws Exception {
        kitHasSensor(5, "Garage sensor");
        Start.Screens s = kitScreen();
        ruleUses(5);
        int rules = PARSER.s1ParseIftttList(ask(PARSER.s1GetIfttt())).size();
        assertTrue(s.tap("iv_right"));
        s.settle(0);
        assertTrue(s.tap("s1_linkage"));
        DrawerLayout drawer = (DrawerLayout) s.find(s.root(), "id_drawerLayout");
        drawer.openDrawer(Gravity.RIGHT, false); // the slide the tap began moves as views are drawn: done at once
        drawer.requestLayout();
        s.settle(100);
        // pulled down twice: a row names its sensor only once the sensor's type is known (fetched on the first)
        ((PtrFrameLayout) s.find(s.root(), "ptr_layout")).autoRefresh();
        s.settle(500);
        ((PtrFrameLayout) s.find(s.root(), "ptr_layout")).autoRefresh();
        assertTrue(shows(s, "Garage sensor Nobody")); // the rule's trigger, from its cloud details
        ListView list = (ListView) s.find(s.root(), "ifttt_list");
        assertEquals(rules, list.getAdapter().getCount());

        int at = list.getPositionForView(s.find(s.root(), "Garage sensor Nobody")); // held down
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
        assertTrue(s.tap(text(R.string.str_common_sure)));
        s.settle(500);
        assertEquals(rules - 1, PARSER.s1ParseIftttList(ask(PARSER.s1GetIfttt())).size());
        assertEquals(rules - 1, list.getAdapter().getCount());
    }

    @Test
    public void entryDelayAndAlarmNoticeSavedOnTheKit() throws Exception {
        Start.Screens s = kitScreen();
        BLModuleInfo module = new BLModuleInfo(); // the kit as the family's module (its settings show the module's name)
        module.setModuleId("module-s1");
        module.setFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
        module.setName("S1 security kit");
        module.setDid(S1);
        new BLModuleInfoDao(((BaseActivity) s.top()).getHelper()).createOrUpdate(module);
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
        assertTrue(s.tap("btn_s1_alarm_time"));
        s.tap(text(R.string.str_common_save));
        assertTrue(s.settleUntil(3000, S1MoreActivity.class));
        int[] saved = PARSER.s1parseSystemConfig(ask(PARSER.s1GetSystemConfig()));
        assertEquals(config[4] == 0 && config[5] == 0 ? 5 : 0, saved[4]); // the delay switched: on at 5:00, or off
        assertEquals(1 - notice, PARSER.s1ParseGetAlarmNoticeTime(ask(PARSER.s1GetAlarmNoticeTime())).getDisable());
    }

    /** Settles until the screen shows the text or id (at most 3 s). */
    private static boolean shows(Start.Screens s, String key) {
        for (int i = 0; i < 30 && s.find(s.root(), key) == null; i++) s.settle(100);
        return s.find(s.root(), key) != null;
    }
}
