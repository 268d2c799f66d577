package cn.com.fennetec.smartplus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import com.alibaba.fastjson.JSONObject;

import cn.com.fennetec.smartplus.activity.AddProductDetailActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleSpActivity;
import cn.com.fennetec.smartplus.activity.sp.SPJoinUpActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.activity.AddProductListActivity;
import cn.com.fennetec.smartplus.activity.DeviceConfigActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adding devices: the product catalogue, QR codes and the Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModuleTest {

    @Before
    public void cloud() {
        CloudServer.start();
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The device scanner, opened from the home page's "Add device". */
    private static Start.Screens scanner() {
        Start.Screens s = Flow.signedInHome();
        tap(s, text(R.string.str_devices_add));
        until(s, CaptureDeviceActivity.class);
        return s;
    }

    /** Taps the view once it shows (the cloud answers in the background). */
    private static void tap(Start.Screens s, String key) {
        for (int i = 0; i < 50 && !s.tap(key); i++) {
            s.settle(100);
        }
        s.settle(300);
    }

    private static void until(Start.Screens s, Class<?> screen) {
        for (int i = 0; i < 50 && !screen.isInstance(s.top()); i++) {
            s.settle(100);
        }
        assertTrue(s.show(), screen.isInstance(s.top()));
    }

    @Test
    public void catalogueLeadsFromTypeAndListToTheProductPageAndItsSetup() {
        Start.Screens s = scanner();
        tap(s, "add_device");
        tap(s, "Smart plugs");
        until(s, AddProductListActivity.class);
        for (int i = 0; i < 50 && !s.show().contains("SP mini 3"); i++) {
            s.settle(100);
        }
        assertTrue(s.show(), s.show().contains("SP mini 3"));
        assertFalse("a hidden product", s.show().contains("\"SP mini\""));
        tap(s, "SP mini 3");
        until(s, AddProductDetailActivity.class);
        assertTrue(s.show().contains("User manual"));
        tap(s, text(R.string.str_devices_configure_now));
        until(s, DeviceConfigActivity.class);
        assertTrue(s.show().contains(text(R.string.str_devices_configure_device, "SP mini 3")));
    }

    @Test
    public void typedQrCodeOfAWiFiProductOpensItsSetup() {
        Start.Screens s = scanner();
        s.type(text(R.string.manual_input_txt), "SP mini");
        tap(s, text(R.string.str_common_ok));
        until(s, ConfigStepActivity.class);
        // the Wi-Fi card: an empty network name is refused, the setup stays on that card
        tap(s, text(R.string.str_common_next));
        s.type("SmartPlusHome", "");
        tap(s, text(R.string.str_common_next));
        assertEquals(text(R.string.str_config_wifi_ssid), ShadowToast.getTextOfLatestToast());
        assertTrue(s.show().contains("\"" + text(R.string.str_common_next) + "\""));
    }

    @Test
    public void unknownQrCodeIsToldAndTheScannerStays() {
        Start.Screens s = scanner();
        s.type(text(R.string.manual_input_txt), "NO-SUCH-CODE");
        s.tap(text(R.string.str_common_ok));
        for (int i = 0; i < 30 && ShadowToast.getTextOfLatestToast() == null; i++) {
            s.settle(100);
        }
        assertEquals(text(R.string.str_common_info_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof CaptureDeviceActivity);
    }

    /** Slow: the app's own config run reports what it found only in its last 20 of 70 seconds. */
    @Test
    public void wiFiSetupBringsTheWaitingPlugOnlineAndItsModuleOntoTheHomeRoom() {
        Start.Screens s = scanner();
        s.type(text(R.string.manual_input_txt), "SP mini");
        tap(s, text(R.string.str_common_ok));
        until(s, ConfigStepActivity.class);
        tap(s, text(R.string.str_common_next));
        s.type(text(R.string.str_config_wifi_password), "secret123");
        tap(s, text(R.string.str_common_next));
        for (int i = 0; i < 70 && !(s.top() instanceof SPJoinUpActivity); i++) {
            s.settle(1000);
        }
        until(s, SPJoinUpActivity.class);
        tap(s, "Lamp");
        tap(s, text(R.string.str_common_next));
        until(s, AddModuleSpActivity.class);
        tap(s, text(R.string.str_common_save));
        until(s, SpMainActivity.class); // the home page opens the new plug's own screen
        s.top().onBackPressed();
        until(s, HomePageActivity.class);
        assertTrue(s.show().contains("#module_name \"Lamp\""));
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        assertTrue(family.getJSONArray("moduleinfo").toJSONString().contains("\"Lamp\""));
        assertTrue(family.getJSONArray("devinfo").toJSONString().contains("00000000000000000000020000000009"));
    }
}
