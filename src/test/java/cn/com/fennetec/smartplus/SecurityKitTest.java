package cn.com.fennetec.smartplus;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
import cn.com.fennetec.smartplus.activity.s1.S1HomeActivity;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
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
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] ask(byte[] request) {
        return BLLet.Controller.dnaPassthrough(S1, null, request).getData();
    }

    /** Puts a sensor on the kit as S1AddSensorActivity builds it (vendor 1, product 33, one master sub-sensor). */
    private static void kitHasSensor(long deviceId) throws Exception {
        S1SensorInfo sensor = new S1SensorInfo();
        sensor.setDevice_id(deviceId);
        sensor.setVendor_id(1);
        sensor.setProduct_id(33);
        sensor.setName("Motion sensor".getBytes("utf-8"));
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
}
