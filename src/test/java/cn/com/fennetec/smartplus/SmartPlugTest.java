package cn.com.fennetec.smartplus;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.start.Start;

@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest {

    static final String SP = "00000000000000000000020000000001";

    @Before
    public void cloud() {
        CloudServer.start();
    }

    Start.Screens open(Class<? extends Activity> cls, Intent in) {
        ((EControlApplication) RuntimeEnvironment.getApplication()).init();
        ((EControlApplication) RuntimeEnvironment.getApplication()).initEControlSDK();
        AppContents.getUserInfo().login("5e6d7c8b9a0f1e2d3c4b5a6978877665", "tester@example.com", null, "Tester", null,
                null, null, "session-1", 0, null, null, null);
        BLLet.Controller.downloadScript("00000000000000000000000028270000");
        System.out.println("DL " + com.alibaba.fastjson.JSON.toJSONString(BLLet.Controller.downloadScript("00000000000000000000000028270000")));
        System.out.println("PROFILE " + BLLet.Controller.queryProfileByPid("00000000000000000000000028270000").getProfile());
        System.out.println("P2 " + cn.com.fennetec.smartplus.common.app.BLProfileTools.queryProfileInfoByPid("00000000000000000000000028270000"));
        Start.Screens s = new Start.Screens(Activity.class);
        s.stack.clear();
        in.setClass(RuntimeEnvironment.getApplication(), cls);
        s.stack.add(Robolectric.buildActivity(cls, in).setup());
        s.settle(500);
        return s;
    }

    static void step(Start.Screens s, String t) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        System.out.println("TAP " + t + " " + s.tap(t));
        s.settle(1000);
        System.out.println(s.show());
    }

    static void dialog(Start.Screens s, int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        s.settle(1000);
        System.out.println(s.show());
    }

    static BLDeviceInfo sp() {
        BLDeviceInfo d = new BLDeviceInfo();
        d.setDid(SP); d.setMac("02:00:00:00:00:01"); d.setPid("00000000000000000000000028270000");
        d.setDeviceType(10024); d.setName("SP mini"); d.setKey("005a17e0000000000000000000000001"); d.setTerminalId(1);
        return d;
    }

    @Test
    public void scratch() {
        Intent in = new Intent();
        in.putExtra("INTENT_DEVICE", sp());
        Start.Screens s = open(SpMainActivity.class, in);
        step(s, "Timer"); step(s, "btn_add_task"); step(s, "Add timer"); dialog(s, -2);
        step(s, "btn_device_state"); step(s, "btn_finish");
        step(s, "btn_add_task"); step(s, "Add schedule"); step(s, "btn_finish");
        step(s, "btn_add_task"); step(s, "Add cycle timer"); step(s, "btn_finish");
        step(s, "btn_add_task"); step(s, "Add anti-theft mode"); step(s, "btn_finish");
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.util.List<String> ps = new java.util.ArrayList<>(java.util.Arrays.asList("tmrtsk", "pertsk", "cyctsk", "randtsk"));
        System.out.println("DEV " + com.alibaba.fastjson.JSON.toJSONString(BLLet.Controller.dnaControl(SP, null, cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils.getDevStatus(ps)).getData()));
    }
}
