/*
 * Drives the app's screens end to end under Robolectric against a cloud stub and the SDK
 * controller, checking that rooms, modules, devices, firmware, a plug switch, a module-less
 * device, and statistics and scene modules end up as expected. Each test begins at the signed-in
 * home page (Flow.signedInHome) or at a fresh LoadingActivity start. It acts through Start.Screens
 * taps, typing and settle waits. It then asserts on the family record read through
 * CloudServer.start().getData() (roominfo, moduleinfo, devinfo, familyinfo) and on device state
 * from BLLet.Controller. The cloud helpers key the family by the static
 * HomePageActivity.mBlFamilyInfo, so they only work once a home page has set it.
 */
package cn.com.fennetec.smartplus;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.fennetec.smartplus.activity.DevFirmwareAdvancedUpdateActivity;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionInfoActivity;
import cn.com.fennetec.smartplus.activity.DeviceNameEditActivity;
import cn.com.fennetec.smartplus.activity.FamilyRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.ModuleControlActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.a1.A1HomeActivity;
import cn.com.fennetec.smartplus.activity.a1.A1MoreActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleSpActivity;
import cn.com.fennetec.smartplus.activity.module.EditModuleRoomActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.sp.SPJoinUpActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.activity.StatisticsActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleStatisticsActivity;
import cn.com.fennetec.smartplus.activity.update.UpdateDeviceListActivity;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings of what is in a family: its rooms, modules and devices. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSettingsTest {

    /**
     * Device id of the A1 sensor: the did in cloud records and the key for firmware queries.
     */
    private static final String A1 = "00000000000000000000020000000004";

    /**
     * Product id of the A1 sensor; its script path is what the update service is expected to fill.
     */
    private static final String A1_PID = "00000000000000000000000014270000";

    /**
     * Device id of the plug, used for its cloud records and for reading and setting its power.
     */
    private static final String SP = "00000000000000000000020000000001";

    @Before
    public void cloud() {
        // Runs before every test, so each test can reach the cloud's data through later
        // CloudServer.start() calls.
        CloudServer.start();
    }

    private static String text(int id) {
        // Reads the app's own string resources, so assertions and taps follow whatever text the
        // app shows instead of hard-coded wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The view with this id in the list row showing {@code name}. */
    private static View inRow(Start.Screens s, String name, String id) {
        // Only rows currently laid out are children of the list, so a room scrolled out of view is
        // not found here.
        ViewGroup list = (ViewGroup) s.find(s.root(), "room_listview");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Returns the view from the first row whose room_name_view text matches exactly; later
            // duplicates are ignored.
            if (name.equals(((TextView) s.find(row, "room_name_view")).getText().toString())) return s.find(row, id);
        }
        // The message carries the screen dump so a failure shows what the list did hold.
        throw new AssertionError(name + " not in\n" + s.show());
    }

    /** Presses the view, moves the finger to the list's top and lets go (the window gets screen points). */
    private static void dragToTop(Start.Screens s, View handle) {
        // Both positions are screen coordinates, as the decor view expects; the list's top becomes
        // the drop point.
        int[] at = new int[2], list = new int[2];
        handle.getLocationOnScreen(at);
        s.find(s.root(), "room_listview").getLocationOnScreen(list);
        // x stays at the handle's centre for all three events, so the gesture is purely vertical.
        float x = at[0] + handle.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sending the events through the top activity's decor view lets the list's own touch
        // handling see a real drag, instead of a click on the handle.
        View window = s.top().getWindow().getDecorView();
        // Down at the handle's centre, move to the list's top 100 ms later, up there after another
        // 100 ms; all three share the down time t.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + handle.getHeight() / 2f, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, list[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, list[1], 0));
        // Lets the posted reorder callbacks run before the caller reads the list.
        s.settle(0);
    }

    private static JSONObject roomNamed(String name) {
        // cloudRooms() is called again on every use, so each read sees the cloud's current room
        // list.
        for (int i = 0; i < cloudRooms().size(); i++) {
            if (name.equals(cloudRooms().getJSONObject(i).getString("name"))) return cloudRooms().getJSONObject(i);
        }
        // Null when no room has the name; the delete step relies on this.
        return null;
    }

    private static JSONArray cloudRooms() {
        // Needs HomePageActivity.mBlFamilyInfo to be set, which happens once a home page has
        // loaded a family.
        return CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("roominfo");
    }

    @Test
    public void roomsOfTheFamilyAreAddedRenamedReorderedAndDeleted() {
        // Walks from the home page through "me", my places and the family to its room list.
        Start.Screens s = Flow.signedInHome();
        s.tap("me_layout");
        s.settle(300);
        s.tap("btn_my_place");
        s.settle(300);
        s.tap(HomePageActivity.mBlFamilyInfo.getName());
        s.settle(300);
        s.tap("room_list_layout");
        s.settle(300);
        assertTrue(s.top() instanceof FamilyRoomListActivity);
        // add: the cloud's room types
        s.tap(text(R.string.str_settings_place_add_new_room));
        s.settle(300);
        // Tries the "Study" room type up to 30 times, 100 ms apart, so the cloud's room types have
        // about 3 s to load.
        for (int i = 0; i < 30 && !s.tap("Study"); i++) s.settle(100);
        s.settleUntil(3000, FamilyRoomListActivity.class);
        s.settle(300);
        // rename the new room; an empty name is refused
        inRow(s, "Study", "info_view").performClick();
        s.settle(300);
        // Empties the name field, which currently shows "Study".
        s.type("Study", "");
        s.tap("title_right_button");
        s.settle(0);
        // An empty name only raises a toast; the screen stays on the name editor, so the next
        // typing step still works.
        assertEquals(text(R.string.str_room_name_empty), ShadowToast.getTextOfLatestToast());
        // Types into the now-empty field.
        s.type("", "Office");
        s.tap("title_right_button");
        s.settleUntil(3000, FamilyRoomListActivity.class);
        s.settle(300);
        // reorder: the new room's handle dragged to the top, then "Done" sends the order
        s.tap(text(R.string.str_common_edit));
        s.settle(300);
        // Needs edit mode, entered just before, so that rows show their drag handles.
        dragToTop(s, inRow(s, "Office", "drag_handle"));
        s.tap(text(R.string.str_common_finish));
        s.settle(1000);
        // The first child row of the list now shows the moved room.
        assertEquals("Office", ((TextView) s.find(s.root(), "room_name_view")).getText().toString());
        // Renaming kept the type the cloud gave when the room was added as "Study".
        assertEquals(5, roomNamed("Office").getIntValue("type")); // the study, renamed
        // After "Done" the cloud holds the new order: Office at 0, Living room pushed to 1.
        assertEquals(0, roomNamed("Office").getIntValue("order"));
        assertEquals(1, roomNamed("Living room").getIntValue("order"));
        // delete the empty room after confirming
        s.tap(text(R.string.str_common_edit));
        s.settle(300);
        inRow(s, "Office", "delete_view").performClick();
        s.settle(0);
        // Confirms the dialog that the delete button opened.
        s.tap(text(R.string.str_common_sure));
        s.settle(1000);
        // roomNamed returns null once the cloud has dropped the room, and the screen no longer
        // lists it.
        assertNull(roomNamed("Office"));
        assertFalse(s.show().contains("Office"));
    }

    /** The module of the first device in the cloud's family (after the family's control centre), or null. */
    private static JSONObject cloudModule() {
        // Module 0 is the family's first module, so one device module gives a size of 2.
        JSONArray modules = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo");
        // Null when the family holds no module past the first; the delete test checks this.
        return modules.size() < 2 ? null : modules.getJSONObject(1);
    }

    private static String cloudRoomId(String name) {
        // Throws a NullPointerException if no room has the name, so callers must use an existing
        // room.
        return roomNamed(name).getString("roomid");
    }

    /** On the devices page: scrolls to the device found on the LAN and taps it. */
    static void tapLanDevice(Start.Screens s, String name) {
        // The devices page list holds LAN devices not yet added (BLDNADevice) and the family's own
        // devices (BLDeviceInfo).
        AbsListView list = (AbsListView) s.find(s.root(), "dev_listview");
        // Up to 50 passes, 100 ms apart, give LAN discovery about 5 s to list the device.
        for (int i = 0; i < 50; i++, s.settle(100)) {
            for (int at = 0; at < list.getCount(); at++) {
                Object item = list.getItemAtPosition(at);
                if (item instanceof BLDNADevice && name.equals(((BLDNADevice) item).getName())) {
                    // Scrolls to the item so its row is laid out and can be tapped by name.
                    list.setSelection(at);
                    s.settle(200);
                    assertTrue(s.tap(name));
                    return;
                }
            }
        }
        // Fails only after every pass missed the device.
        throw new AssertionError(name + " not on the LAN");
    }

    /**
     * The A1 sensor waiting on the LAN added from the devices page as "Air" in the bedroom, then its settings opened
     * from its control page's menu.
     */
    private static Start.Screens a1Settings() {
        Start.Screens s = Flow.signedInHome();
        // The devices page lists the family's devices and the LAN devices not yet added.
        s.tap("dev_layout"); // lists the family's devices and those on the LAN not yet added
        s.settle(300);
        tapLanDevice(s, "A1 sensor");
        // Tapping a LAN device leads to the add screen, where it gets a name and a room.
        assertTrue(s.settleUntil(5000, AddModuleCommActivity.class));
        s.type("name_input", "Air");
        s.tap("Bedroom");
        s.tap("done_btn");
        assertTrue(s.settleUntil(5000, HomePageActivity.class));
        // The new module landed in the bedroom in the cloud.
        assertEquals(cloudRoomId("Bedroom"), cloudModule().getString("roomid"));
        s.tap("home_layout");
        // Polls up to 5 s for the new "Air" module to appear on the home page.
        for (int i = 0; i < 50 && s.find(s.root(), "Air") == null; i++) s.settle(100);
        assertTrue(s.show(), s.tap("Air"));
        assertTrue(s.show(), s.settleUntil(3000, A1HomeActivity.class)); // after the app's query of the device
        ((TitleActivity) s.top()).getmRightButton().performClick();
        s.settle(0);
        s.tap(text(R.string.str_main_settings));
        assertTrue(s.settleUntil(3000, A1MoreActivity.class));
        return s;
    }

    @Test
    public void deviceFoundOnTheLanIsAddedRenamedMovedAndDeleted() {
        Start.Screens s = a1Settings();
        // rename; an empty name is refused
        s.tap("module_layout");
        // The name editor here refuses an empty name with a different text than the room editor.
        assertTrue(s.settleUntil(3000, DeviceNameEditActivity.class));
        // Empties the name field, which currently shows "Air".
        s.type("Air", "");
        s.tap("title_right_button");
        s.settle(0);
        assertEquals(text(R.string.str_settings_enter_place_name), ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof DeviceNameEditActivity);
        s.type("", "Air quality");
        s.tap("title_right_button");
        // Saving returns to the settings screen; the cloud module then carries the new name.
        assertTrue(s.settleUntil(3000, A1MoreActivity.class));
        assertEquals("Air quality", cloudModule().getString("name"));
        // move to another room
        s.tap("layout_user_room");
        assertTrue(s.settleUntil(3000, EditModuleRoomActivity.class));
        s.tap("Kitchen");
        s.tap("title_right_button");
        assertTrue(s.settleUntil(3000, A1MoreActivity.class));
        // The move is checked both in the cloud's room id and in the room shown on the settings
        // screen, in quotes.
        assertEquals(cloudRoomId("Kitchen"), cloudModule().getString("roomid"));
        assertTrue(s.show(), s.show().contains("\"Kitchen\""));
        // delete: a long press on the device in the devices page, then confirm
        s.top().onBackPressed();
        s.settleUntil(3000, A1HomeActivity.class);
        s.top().onBackPressed();
        assertTrue(s.settleUntil(3000, HomePageActivity.class));
        s.tap("dev_layout");
        s.settle(500);
        AbsListView list = (AbsListView) s.find(s.root(), "dev_listview");
        int at = 0;
        while (!(list.getItemAtPosition(at) instanceof BLDeviceInfo)) at++;
        list.setSelection(at); // scrolled to the family's own devices
        s.settle(200);
        // Child views are indexed from the first visible position, so the adapter index is shifted
        // by it.
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        assertEquals("Air quality", ((TextView) s.find(row, "device_name")).getText().toString());
        // Calls the long-press listener directly with the row, position and id 0, as a long press
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, row, at, 0);
        s.settle(0);
        s.tap(text(R.string.str_common_sure));
        // Gives the cloud deletion 1.5 s.
        s.settle(1500);
        // Deletion removes both the module and the device record from the cloud's family.
        assertNull(cloudModule());
        assertTrue(CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("devinfo").isEmpty());
        assertFalse(s.show().contains("Air quality"));
    }

    @Test
    public void firmwareIsCheckedAndUpdatedToARelease() {
        Start.Screens s = a1Settings();
        s.tap("btn_fw_update");
        assertTrue(s.settleUntil(3000, DevFirmwareVersionActivity.class));
        // Waits up to 3 s for the cloud's release "v30" to be listed.
        for (int i = 0; i < 30 && !s.show().contains("v30"); i++) s.settle(100); // the cloud's release
        // The list also shows the version the device reports.
        assertTrue(s.show().contains("v" + BLLet.Controller.queryFirmwareVersion(A1).getVersion())); // the device's
        s.tap("v30");
        assertTrue(s.settleUntil(3000, DevFirmwareVersionInfoActivity.class));
        assertTrue(s.show().contains("Steadier humidity readings"));
        // Force update asks for confirmation before sending.
        s.tap("btn_force_update");
        s.settle(0);
        s.tap(text(R.string.str_common_sure));
        // The app asks the device again after 5 s; 5.5 s lets that query and its success toast
        // happen.
        s.settle(5500); // the app asks the device again after 5 s
        assertEquals(text(R.string.str_common_upgrade_succeed), ShadowToast.getTextOfLatestToast());
        // The device now reports the release's version.
        assertEquals("30", BLLet.Controller.queryFirmwareVersion(A1).getVersion());
    }

    @Test
    public void firmwareIsUpdatedFromATypedImageUrl() {
        Start.Screens s = a1Settings();
        s.tap("btn_fw_update");
        assertTrue(s.settleUntil(3000, DevFirmwareVersionActivity.class));
        // The device's version before, used only to wait until the screen shows it.
        String before = BLLet.Controller.queryFirmwareVersion(A1).getVersion();
        for (int i = 0; i < 30 && !s.show().contains("v" + before); i++) s.settle(100); // the version is known
        s.tap(text(R.string.pro_setting));
        assertTrue(s.settleUntil(3000, DevFirmwareAdvancedUpdateActivity.class));
        // An address ending in .zip is refused with the err_url toast and nothing is sent.
        s.type("force_update_url", "http://127.0.0.1/fw/a1_45.zip"); // not a firmware image
        s.tap("btn_force_update");
        s.settle(0);
        s.tap(text(R.string.str_common_sure));
        s.settle(0);
        assertEquals(text(R.string.err_url), ShadowToast.getTextOfLatestToast());
        // The same address ending in .bin is accepted.
        s.type("force_update_url", "http://127.0.0.1/fw/a1_45.bin");
        s.tap("btn_force_update");
        s.settle(0);
        s.tap(text(R.string.str_common_sure));
        // The app asks the device again after 3 s; 3.5 s lets that query finish.
        s.settle(3500); // the app asks the device again after 3 s
        assertEquals(text(R.string.str_common_upgrade_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("45", BLLet.Controller.queryFirmwareVersion(A1).getVersion());
    }

    @Test
    public void socketModuleIsSwitchedFromItsShortcutMenu() {
        Start.Screens s = Flow.signedInHome();
        s.tap("dev_layout");
        s.settle(300);
        tapLanDevice(s, "SP mini");
        assertTrue(s.show(), s.settleUntil(5000, SPJoinUpActivity.class));
        // Keeps the first appliance offered, a lamp, which becomes the module "Lamp".
        s.tap(text(R.string.str_common_next)); // the first appliance: a lamp
        assertTrue(s.show(), s.settleUntil(3000, AddModuleSpActivity.class));
        s.tap(text(R.string.str_common_save));
        // The plug's screen may or may not open within 10 s, so no assertion here.
        s.settleUntil(10000, SpMainActivity.class); // the home page opens the new plug's screen
        // Backs out only if the plug's screen opened, so both outcomes reach the home page.
        if (s.top() instanceof SpMainActivity) s.top().onBackPressed();
        assertTrue(s.show(), s.settleUntil(5000, HomePageActivity.class));
        s.tap("home_layout");
        s.settle(500);
        s.tap("Lamp");
        assertTrue(s.show(), s.settleUntil(3000, ModuleControlActivity.class));
        s.settle(500);
        // The plug's power before the tap, 0 or 1.
        int before = power();
        assertTrue(s.tap("Switch")); // the lamp's shortcut: its switch
        s.settle(1000);
        // One tap of the shortcut flips it: with before = 0 the plug must read 1, with before = 1
        // it must read 0.
        assertEquals(1 - before, power());
    }

    private static int power() {
        // Sends a status query for "pwr" to the plug and pulls that value out of the reply; the
        // cast expects an Integer.
        return (Integer) BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.getDevStatus("pwr")).getData(), "pwr");
    }

    /** Lets the SDK update service the home page started with the family run to its end. */
    private static void runUpdateService(Start.Screens s) {
        // Runs the pending services through Flow; none may still be running afterwards.
        Flow.servicesRun(s);
        assertFalse(s.servicesRunning());
    }

    /**
     * A device of the family without a module (as an older app left it) is found at the next start and moved into a
     * module of its room; the SDK update service the home page starts fetches the family's device scripts.
     */
    @Test
    public void deviceWithoutAModuleIsMovedIntoOneAtTheNextStartAndItsScriptIsFetched() {
        // Signs in first, so mBlFamilyInfo names the family the device is added to.
        Flow.signedInHome();
        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // Puts the sensor straight into the cloud's device list with no module for it.
        CloudServer.start().getData().addDevice(family, com.alibaba.fastjson.JSON.parseObject("{did:'" + A1
                + "',mac:'02:00:00:00:00:04',pid:'" + A1_PID + "',devtype:10004,name:'A1 sensor',"
                + "aeskey:'005a17e0000000000000000000000004',terminalid:4}"));
        // The sensor's script file, expected to be absent before the start.
        java.io.File script = new java.io.File(BLLet.Controller.queryScriptPath(A1_PID));
        assertFalse(script.exists());
        // A fresh start from LoadingActivity, as a relaunch of the app would do.
        Start.Screens s = new Start.Screens(cn.com.fennetec.smartplus.activity.LoadingActivity.class);
        // The start leads to the device list screen because a family device has no module.
        assertTrue(s.show(), s.settleUntil(8000, UpdateDeviceListActivity.class));
        // The update service must fetch the script before this check.
        runUpdateService(s); // fetches the scripts of the family's devices
        assertTrue(script.exists());
        // the device is in the family's first room: tapping it makes its module there
        assertTrue(s.tap("A1 sensor"));
        assertTrue(s.show(), s.settleUntil(5000, HomePageActivity.class)); // the home page asks only once
        // The new module holds the sensor as its first device and sits in the first room.
        assertEquals(A1, cloudModule().getJSONArray("moduledev").getJSONObject(0).getString("did"));
        assertEquals(cloudRooms().getJSONObject(0).getString("roomid"), cloudModule().getString("roomid"));
    }

    /**
     * A statistics module of the family (made on another phone: this app has no screen that creates one) opens its
     * plugs' energy page; its settings list the family's metering plugs with its own chosen and save its new name.
     */
    @Test
    public void statisticsModuleShowsItsPlugsEnergyAndItsSettingsListThem() {
        // Signs in, then builds the family in the cloud directly before restarting the app.
        Flow.signedInHome();
        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        String room = cloudRooms().getJSONObject(0).getString("roomid");
        String lampId = lampInTheCloud(family, room);
        JSONObject energy = com.alibaba.fastjson.JSON.parseObject("{name:'Energy',moduletype:2,moduledev:[{did:'" + SP + "'}]}");
        // The content links the statistics module's plug to the lamp module by its id.
        energy.getJSONArray("moduledev").getJSONObject(0).put("content", "{\"moduleId\":\"" + lampId + "\"}");
        energy.put("roomid", room);
        // Adds the module with no device record, since the plug was already added with the lamp.
        CloudServer.start().getData().addModule(family, energy, null);
        // The restart must hold the cloud's family version, or the later save would be refused.
        Start.Screens s = startWithCloudVersion(family);
        runUpdateService(s); // the plug's script: what the module's settings read its meters from
        assertTrue(s.show(), s.tap("Energy"));
        assertTrue(s.show(), s.settleUntil(3000, StatisticsActivity.class));
        // Waits up to 3 s for the day's total of its plugs.
        for (int i = 0; i < 30 && !s.show().contains("That day:"); i++) s.settle(100); // the day's total of its plugs
        assertTrue(s.show(), s.show().contains("That day:"));
        android.widget.ListView appliances = (android.widget.ListView) s.find(s.root(), "module_listview");
        // Row 0 is the module itself covering all its plugs; row 1 is the lamp.
        assertEquals(2, appliances.getCount()); // the module itself (all of them), then its lamp
        assertEquals("Lamp", ((cn.com.fennetec.smartplus.db.data.BLModuleInfo) appliances.getItemAtPosition(1)).getName());
        ((TitleActivity) s.top()).getmRightButton().performClick();
        assertTrue(s.settleUntil(3000, AddModuleStatisticsActivity.class));
        // Waits up to 3 s for the settings to list the family's metering plugs, the lamp among
        // them.
        for (int i = 0; i < 30 && !s.show().contains("Lamp"); i++) s.settle(100); // its plugs, the lamp chosen
        assertTrue(s.show(), s.show().contains("Lamp"));
        assertTrue(s.type("module_name_view", "Energy use"));
        ((TitleActivity) s.top()).getmRightButton().performClick(); // saved with the family's version, back to its page
        assertTrue(s.show(), s.settleUntil(3000, StatisticsActivity.class));
        // Index 2: after the family's first module and the lamp added before it.
        JSONObject saved = CloudServer.start().getData().getFamilyData(family).getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals("Energy use", saved.getString("name"));
        // The saved content still names the lamp module.
        assertEquals(lampId, com.alibaba.fastjson.JSON.parseObject(saved.getJSONArray("moduledev").getJSONObject(0).getString("content")).getString("moduleId"));
        // The app now holds the same family version as the cloud, so the save went through.
        assertEquals(CloudServer.start().getData().getFamilyData(family).getJSONObject("familyinfo").getString("version"),
                HomePageActivity.mBlFamilyInfo.getVersion());
    }
    /**
     * A scene module (made by another phone of the family: nothing here adds one) runs its action on its plug from the
     * module's shortcut menu, and its "more" opens the scene's settings, whose new name is saved in the cloud.
     */
    @Test
    public void sceneModuleRunsItsActionOnItsPlugAndItsRenameIsSaved() {
        Flow.signedInHome();
        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        // The family's first room holds both the lamp and the scene.
        String room = cloudRooms().getJSONObject(0).getString("roomid");
        String lampId = lampInTheCloud(family, room);
        JSONObject scene = com.alibaba.fastjson.JSON.parseObject("{name:'Lights',moduletype:0,scenetype:'1',moduledev:[{did:'" + SP + "'}]}");
        // One action, "All on", that sets pwr to 1.
        scene.put("extend", "[{\"actionname\":\"All on\",\"blifrelated\":[{\"blif\":\"pwr\",\"defaultstatus\":1}]}]"); // its one action
        scene.getJSONArray("moduledev").getJSONObject(0).put("content", "{\"moduleId\":\"" + lampId + "\"}");
        scene.put("roomid", room);
        // Keeps the cloud's id for the scene, used to find it again after saving.
        String sceneId = CloudServer.start().getData().addModule(family, scene, null);
        // Switches the plug off first, so power() = 1 afterwards can only come from the scene's
        // action.
        BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.pwrSet(0));
        Start.Screens s = startWithCloudVersion(family);
        runUpdateService(s); // the plug's script: what tells the scene's settings the plug can be switched
        assertTrue(s.show(), s.tap("Lights"));
        assertTrue(s.show(), s.settleUntil(3000, ModuleControlActivity.class));
        s.settle(500);
        assertTrue(s.show(), s.tap("All on"));
        s.settle(1000);
        assertEquals(1, power());
        // The module's "more" entry opens the scene's settings.
        assertTrue(s.show(), s.tap(text(R.string.str_add_more)));
        assertTrue(s.show(), s.settleUntil(3000, cn.com.fennetec.smartplus.activity.module.AddModuleSceneActivity.class));
        // Waits up to 3 s for the plug's module, Lamp, to show as chosen.
        for (int i = 0; i < 30 && !s.show().contains("Lamp"); i++) s.settle(100); // its plug's module, chosen
        s.type("module_name_view", "Evening lights");
        ((TitleActivity) s.top()).getmRightButton().performClick();
        // Saving a scene returns to the home page, which shows the new name.
        assertTrue(s.show(), s.settleUntil(3000, HomePageActivity.class));
        s.settle(500);
        assertTrue(s.show(), s.show().contains("Evening lights"));
        JSONObject saved = null;
        JSONArray modules = CloudServer.start().getData().getFamilyData(family).getJSONArray("moduleinfo");
        // Finds the scene by its module id, so the check does not depend on where the cloud stored
        // it.
        for (int i = 0; i < modules.size(); i++) {
            if (sceneId.equals(modules.getJSONObject(i).getString("moduleid"))) saved = modules.getJSONObject(i);
        }
        assertEquals("Evening lights", saved.getString("name"));
        // The saved scene still points at the lamp module.
        assertEquals(lampId, JSONObject.parseObject(saved.getJSONArray("moduledev").getJSONObject(0).getString("content")).getString("moduleId"));
    }

    /** The plug SP in the cloud with its module "Lamp" in the room, as another phone of the family adds them; its module id. */
    private static String lampInTheCloud(String family, String room) {
        // The plug's device record as another phone would add it, placed in the given room.
        JSONObject dev = com.alibaba.fastjson.JSON.parseObject("{did:'" + SP + "',mac:'02:00:00:00:00:01',"
                + "pid:'00000000000000000000000028270000',devtype:10024,name:'SP mini',aeskey:'005a17e0000000000000000000000001',terminalid:1}");
        dev.put("roomid", room);
        // The lamp module holds the plug as its one device.
        JSONObject lamp = com.alibaba.fastjson.JSON.parseObject("{name:'Lamp',moduletype:3,followdev:1,moduledev:[{did:'" + SP + "'}]}");
        lamp.put("roomid", room);
        // Adds the device and the module together and returns the new module's id.
        return CloudServer.start().getData().addModule(family, lamp, dev);
    }

    /**
     * The next start, which loads what the cloud holds; started again until the home page holds the cloud's version: at
     * its start it reads the family from the database and switches to it 600 ms later, so when the cloud reload is done
     * by then the old version comes back, which the cloud would refuse an edit for.
     */
    private static Start.Screens startWithCloudVersion(String family) {
        // The version the cloud holds now, which the app must match before any edit.
        String version = CloudServer.start().getData().getFamilyData(family).getJSONObject("familyinfo").getString("version");
        Start.Screens s = null;
        // At most 3 starts; it stops once the home page's family carries the cloud's version.
        for (int start = 0; start < 3 && (s == null || !version.equals(HomePageActivity.mBlFamilyInfo.getVersion())); start++) {
            s = new Start.Screens(cn.com.fennetec.smartplus.activity.LoadingActivity.class);
            // Polls every 200 ms for up to 5 s for the home page's family to carry the cloud
            // version.
            for (int t = 0; t < 5000 && !version.equals(HomePageActivity.mBlFamilyInfo.getVersion()); t += 200) s.settle(200);
            // 700 ms outlasts the home page's 600 ms switch to the database family, so a stale
            // version shows up before the loop checks again.
            s.settle(700);
        }
        return s;
    }
}
