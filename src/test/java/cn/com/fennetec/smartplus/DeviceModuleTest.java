/*
 * Drives the app's add-device screens through Start.Screens, which finds views by text or id,
 * types, taps and lets time pass with settle. Before each test the cloud server is started and the
 * SDK's SimLan is reset by reflection. The helpers build on one another: scanner signs in and
 * opens the capture screen, configure types a QR code and the Wi-Fi password, tap retries until
 * its view appears, and until waits for an activity on top and fails with a screen dump. The tests
 * cover the catalogue, typed QR codes, smart config and its AP-mode fallback, a gateway's
 * sub-devices and a curtain motor's blind type.
 */
package cn.com.fennetec.smartplus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import com.alibaba.fastjson.JSONObject;

import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleSpActivity;
import cn.com.fennetec.smartplus.activity.sp.SPJoinUpActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.activity.AddProductListActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;
import cn.com.fennetec.smartplus.activity.DeviceConfigDevListActivity;
import cn.com.fennetec.smartplus.activity.GetwaySubDevListAcivity;
import cn.com.fennetec.smartplus.activity.SubDevConfigActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigErrorActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleFennetecActivity;
import cn.com.fennetec.smartplus.activity.module.RollerBlindSetActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.start.Start;
import cn.com.broadlink.sdk.BLLet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Adding devices: the product catalogue, QR codes and the Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModuleTest {

    /**
     * Device id that is read back through dnaControl and then looked for in the family's module
     * list.
     */
    private static final String CURTAIN = "00000000000000000000020000000007";

    /**
     * Device id of the sensor set up in AP mode; its state is queried at the end of that test.
     */
    private static final String A1_AP = "0000000000000000000002000000000b";

    @Before
    public void cloud() throws ReflectiveOperationException {
        // Later tests call start() again to reach the server's family data.
        CloudServer.start();
        // the simulated devices as shipped: a device configured by one test waits again in the next
        java.lang.reflect.Method reset = Class.forName("cn.com.broadlink.sdk.SimLan").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** From the scanner: the typed QR code's product, the home Wi-Fi's password, and the setup runs. */
    private static void configure(Start.Screens s, String qrCode) {
        // Precondition: the scanner screen is on top. The first Next leads to the Wi-Fi card, and
        // the second starts the setup, which then runs on its own.
        s.type(text(R.string.manual_input_txt), qrCode);
        tap(s, text(R.string.str_common_ok));
        until(s, ConfigStepActivity.class);
        tap(s, text(R.string.str_common_next));
        s.type(text(R.string.str_config_wifi_password), "secret123");
        tap(s, text(R.string.str_common_next));
    }

    private static String text(int id, Object... args) {
        // Resolves the resource with its format arguments, so assertions compare against the app's
        // own wording.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The device scanner, opened from the home page's "Add device". */
    private static Start.Screens scanner() {
        // Every scanner-based test starts from a fresh signed-in home page.
        Start.Screens s = Flow.signedInHome();
        tap(s, text(R.string.str_devices_add));
        until(s, CaptureDeviceActivity.class);
        return s;
    }

    /** Taps the view once it shows (the cloud answers in the background). */
    private static void tap(Start.Screens s, String key) {
        // Up to 50 tries 100 ms apart (about 5 s), since s.tap returns false while the view is
        // missing. If the view never appears this returns without failing and a later until or
        // assertion reports it. The closing 300 ms settle lets the tap's effects run even after a
        // first-try hit.
        for (int i = 0; i < 50 && !s.tap(key); i++) {
            s.settle(100);
        }
        s.settle(300);
    }

    private static void until(Start.Screens s, Class<?> screen) {
        // Uses the same 5 s budget; the assertion message is the screen dump, so a failure shows
        // what was on top instead.
        for (int i = 0; i < 50 && !screen.isInstance(s.top()); i++) {
            s.settle(100);
        }
        assertTrue(s.show(), screen.isInstance(s.top()));
    }

    @Test
    public void catalogueLeadsFromTypeAndListToTheProductsSetup() {
        Start.Screens s = scanner();
        tap(s, "add_device");
        tap(s, "Smart plugs");
        until(s, AddProductListActivity.class);
        // Waits for the list to arrive from the cloud before judging what it contains.
        for (int i = 0; i < 50 && !s.show().contains("SP mini 3"); i++) {
            s.settle(100);
        }
        assertTrue(s.show(), s.show().contains("SP mini 3"));
        // The quotes match the exact name "SP mini" and not "SP mini 3", which must stay listed.
        assertFalse("a hidden product", s.show().contains("\"SP mini\""));
        tap(s, "SP mini 3");
        until(s, ConfigStepActivity.class);
        // The setup title carries the chosen product's name as its format argument.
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
        // Targets the field by the network name it currently shows and empties it.
        s.type("SmartPlusHome", "");
        tap(s, text(R.string.str_common_next));
        assertEquals(text(R.string.str_config_wifi_ssid), ShadowToast.getTextOfLatestToast());
        // The quoted Next label is still on screen, so the card did not advance.
        assertTrue(s.show().contains("\"" + text(R.string.str_common_next) + "\""));
    }

    @Test
    public void unknownQrCodeIsToldAndTheScannerStays() {
        Start.Screens s = scanner();
        s.type(text(R.string.manual_input_txt), "NO-SUCH-CODE");
        // A plain tap with no settle, so the toast polling starts at once.
        s.tap(text(R.string.str_common_ok));
        // Polls up to 30 times, 100 ms apart (about 3 s), until any toast has been shown.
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
        // Settles one second at a time for up to 70 s, enough for the full config run; until then
        // confirms the screen.
        for (int i = 0; i < 70 && !(s.top() instanceof SPJoinUpActivity); i++) {
            s.settle(1000);
        }
        until(s, SPJoinUpActivity.class);
        tap(s, "Lamp");
        tap(s, text(R.string.str_common_next));
        until(s, AddModuleSpActivity.class);
        tap(s, text(R.string.str_common_save));
        until(s, SpMainActivity.class); // the home page opens the new plug's own screen
        // Leaves the plug's screen to check the home page it returns to.
        s.top().onBackPressed();
        until(s, HomePageActivity.class);
        // The screen dump lists each module's name under the module_name id.
        assertTrue(s.show().contains("#module_name \"Lamp\""));
        // The cloud's copy of the current family, found by the id held in HomePageActivity's
        // static field.
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        assertTrue(family.getJSONArray("moduleinfo").toJSONString().contains("\"Lamp\""));
        // The configured plug's device id must also appear in the family's device list.
        assertTrue(family.getJSONArray("devinfo").toJSONString().contains("00000000000000000000020000000009"));
    }

    /**
     * Slow (the app's config timers run on real time): smart config finds no A1 (the waiting one listens only on its
     * own hot spot), so after 70 s the failure screen offers AP mode; on the sensor's hot spot the app hands it the
     * home Wi-Fi and finds it back home.
     */
    @Test
    public void wiFiSetupFindingNoDeviceOffersApModeWhichBringsTheHotSpotSensorOnline() {
        Start.Screens s = scanner();
        configure(s, "A1");
        // Waits up to 75 s, which covers the 70 s config run with 5 s to spare.
        assertTrue(s.show(), s.settleUntil(75000, ConfigErrorActivity.class));
        s.wifi("BroadlinkProv_A1"); // the person joins the sensor's hot spot, then chooses AP mode
        tap(s, text(R.string.str_devices_config_mode_ap));
        until(s, ConfigStepActivity.class);
        assertTrue(s.show().contains(text(R.string.str_devices_config_mode_ap)));
        // Gives the AP-mode setup a second on the hot spot before the phone switches back.
        s.settle(1000);
        s.wifi("SmartPlusHome"); // the sensor took the network; the phone is back home
        // Up to 60 s for the app to find the sensor again on the home network.
        assertTrue(s.show(), s.settleUntil(60000, AddModuleCommActivity.class));
        // State 1 is what is expected of the sensor once it is online.
        assertEquals(1, BLLet.Controller.queryDeviceState(A1_AP));
    }

    /** Slow (real-time config timers): smart config reaches both waiting plugs; the person picks one to add. */
    @Test
    public void wiFiSetupFindingTwoWaitingPlugsListsThemToPickOne() {
        Start.Screens s = scanner();
        configure(s, "SP mini 3"); // its setup also takes the older SP mini
        // Up to 60 s for the list of found devices to show.
        assertTrue(s.show(), s.settleUntil(60000, DeviceConfigDevListActivity.class));
        // Both plugs must be listed as not configured before one is picked.
        assertTrue(s.show(), s.show().contains("SP mini (not configured)"));
        assertTrue(s.show().contains("SP mini 3 (not configured)"));
        // Adds the device from the list, which leads on to the same join screen as a single find.
        tap(s, "btn_add");
        until(s, SPJoinUpActivity.class);
    }

    /** The gateway's own page, opened from its module on the home page. */
    private static void openGateway(Start.Screens s, String name) {
        // A plain tap on the home tab and a fixed settle, then the retrying tap finds the module
        // by its given name.
        s.tap("home_layout");
        s.settle(500);
        tap(s, name);
        until(s, GetwaySubDevListAcivity.class);
    }

    @Test
    public void gatewayListsItsSubDevicesAndAddsOneFoundByItsScanUnderAName() {
        Start.Screens s = Flow.signedInHome();
        s.tap("dev_layout");
        s.settle(300);
        ModuleSettingsTest.tapLanDevice(s, "Gateway"); // added with its paired curtain
        until(s, AddModuleCommActivity.class);
        // The name typed here is the one openGateway later taps.
        s.type("name_input", "Hall gateway");
        tap(s, "done_btn");
        until(s, HomePageActivity.class);
        openGateway(s, "Hall gateway");
        // The paired curtain appears on the gateway's page.
        assertTrue(s.show(), s.show().contains("Living room curtain"));
        s.top().onBackPressed();
        until(s, HomePageActivity.class);
        // a curtain in range: its QR code, the gateway's scan finds it, then it is named
        tap(s, "btn_add_type");
        tap(s, text(R.string.str_devices_add));
        until(s, CaptureDeviceActivity.class);
        s.type(text(R.string.manual_input_txt), "Curtain");
        tap(s, text(R.string.str_common_ok));
        until(s, SubDevConfigActivity.class);
        tap(s, "btn_submit");
        // Up to 10 s for the gateway's scan to find the curtain.
        assertTrue(s.show(), s.settleUntil(10000, AddModuleCommActivity.class));
        s.type("name_input", "Bedroom blind");
        tap(s, "done_btn");
        until(s, HomePageActivity.class);
        openGateway(s, "Hall gateway");
        assertTrue(s.show(), s.show().contains("Bedroom blind"));
        assertEquals(1, BLLet.Controller.queryDeviceState("00000000000000000000030000000002")); // paired: online behind its gateway
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        // The cloud's family modules now include the newly named sub-device.
        assertTrue(family.getJSONArray("moduleinfo").toJSONString().contains("\"Bedroom blind\""));
    }

    /** The Wi-Fi curtain motor found on the LAN: saved only once its blind type is picked on its blind settings. */
    @Test
    public void curtainMotorIsAddedOnceItsBlindTypeIsPicked() {
        Start.Screens s = Flow.signedInHome();
        s.tap("dev_layout");
        s.settle(300);
        ModuleSettingsTest.tapLanDevice(s, "Curtain motor");
        until(s, AddModuleFennetecActivity.class);
        tap(s, text(R.string.str_common_save));
        // Saving before a blind type is picked is refused with this toast.
        assertEquals(text(R.string.please_select_the_shade_type), ShadowToast.getTextOfLatestToast());
        tap(s, "fennetec_edit_rl");
        until(s, RollerBlindSetActivity.class);
        ((android.widget.AdapterView<?>) s.find(s.root(), "rb_fancy_set")).setSelection(2); // swiped to the third type
        s.settle(300);
        tap(s, text(R.string.save));
        until(s, AddModuleFennetecActivity.class);
        // The picker's index 2 (zero-based, the third type) reads back from the motor as
        // curtain_type 3.
        assertEquals(3, BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(CURTAIN, null,
                BLDevCtrDataUtils.getDevStatus("curtain_type")).getData(), "curtain_type"));
        // Picks the room, then saves the module.
        tap(s, "Bedroom");
        tap(s, text(R.string.str_common_save));
        until(s, HomePageActivity.class);
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        // The cloud's module list holds the curtain's device id.
        assertTrue(family.getJSONArray("moduleinfo").toJSONString().contains(CURTAIN));
    }
}
