/*
 * Exercises the RM hub's remotes as a user reaches them from the home page. home posts a hub
 * device and its following module to the CloudServer family, reloads the family and waits until
 * the home page holds that version; hub then taps the hub to open its template or module list.
 * From there the tests match or learn remotes (TV, set-top box, cloud and custom air conditioners,
 * lamp), send keys, set timers and change settings. They assert on the code the hub sent last
 * (lastSent, acSent), the hub's timer list (hubTimers), the cloud family's modules and the local
 * module table. tapThenWaitFor, used by most steps, waits out the app's double-tap guard, taps,
 * then settles until the next key is found.
 */
package cn.com.fennetec.smartplus;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.time.Duration;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCloudAcControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCloudAcMatch2Activity;
import cn.com.fennetec.smartplus.activity.rm.RMCustomAcActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTVMatchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTvActivity;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.activity.rm.RMLampAndCurtainActivity;
import cn.com.fennetec.smartplus.activity.rm.RMModuleControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTemplateListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTimerListActivity;
import cn.com.fennetec.smartplus.activity.rm.RmModuleListActivity;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.start.Start;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The RM hub's remotes (air conditioners, TV), opened as the home page opens the hub. */
@RunWith(RobolectricTestRunner.class)
public class RmRemoteTest {


    /**
     * Default hub; home derives its mac tail, key tail and terminal id 2 from the last two
     * characters, 02.
     */
    private static final String RM_DID = "00000000000000000000020000000002";

    /** The other hub, which a Coolair AC remote is held up to (stubs/sdk-devices.json "remote"). */
    private static final String AC_RM_DID = "0000000000000000000002000000000c";

    /**
     * Starts the CloudServer before each test; helpers reach its data again through
     * CloudServer.start().
     */
    @Before
    public void cloud() {
        CloudServer.start();
    }

    /**
     * Home of the signed-in user whose default family holds the hub (an RM pro+ of the simulated LAN) in its first
     * room, posted as the app's add-device flow posts it (module type 3 following the device); the home page then
     * reloads the family as on the app's start.
     */
    private static Start.Screens home(String did, String name) {
        // Relies on the family Flow.signedInHome leaves; the device and its module go into that
        // family's first room.
        Start.Screens s = Flow.signedInHome();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        String roomId = CloudServer.start().getData().getFamilyData(familyId).getJSONArray("roominfo")
                .getJSONObject(0).getString("roomid");
        JSONObject dev = new JSONObject();
        dev.put("familyid", familyId);
        dev.put("roomid", roomId);
        dev.put("did", did);
        // The did's last two characters drive the other fields. For AC_RM_DID, substring(30) is
        // "0c", which gives mac 02:00:00:00:00:0c and terminal id Integer.parseInt("0c", 16) = 12;
        // for RM_DID, the same steps give :02 and 2.
        dev.put("mac", "02:00:00:00:00:" + did.substring(30));
        dev.put("pid", "0000000000000000000000002a270000");
        dev.put("devtype", 10026);
        dev.put("name", name);
        dev.put("aeskey", "005a17e00000000000000000000000" + did.substring(30));
        dev.put("terminalid", Integer.parseInt(did.substring(30), 16));
        JSONObject content = new JSONObject();
        content.put("did", did);
        JSONObject module = new JSONObject();
        module.put("familyid", familyId);
        module.put("roomid", roomId);
        module.put("name", name);
        module.put("moduletype", 3);
        module.put("followdev", 1);
        module.put("moduledev", new JSONArray(java.util.Collections.<Object>singletonList(content)));
        // The module and its device are posted together in one addModule call; moduledev holds the
        // single entry naming the device.
        JSONObject posted = new JSONObject();
        posted.put("moduleinfo", module);
        posted.put("devinfo", dev);
        CloudServer.start().getData().addModule(familyId, posted);
        BLLet.Controller.downloadScript("0000000000000000000000002a270000"); // as the add-device flow did
        EControlApplication app = (EControlApplication) RuntimeEnvironment.getApplication();
        app.mBLFamilyManager.checkoutCloudData(OpenHelperManager.getHelper(app, DatabaseHelper.class),
                app.mBLFamilyManager.getCloudUserFamilyVersionSync()); // the app's family reload
        // HomePageActivity is started with the family id. The loops then wait up to 50 × 100 ms
        // for the hub's name to show, and up to 50 × 100 ms more for mBlFamilyInfo's version to
        // equal the cloud's.
        s.top().startActivity(new Intent(s.top(), HomePageActivity.class).putExtra("INTENT_FAMILY_ID", familyId));
        s.settle(0);
        for (int i = 0; i < 50 && s.find(s.root(), name) == null; i++) {
            s.settle(100);
        }
        String version = CloudServer.start().getData().getFamilyData(familyId).getJSONObject("familyinfo").getString("version");
        for (int i = 0; i < 50 && !version.equals(HomePageActivity.mBlFamilyInfo.getVersion()); i++) {
            s.settle(100); // the home page holds the family as reloaded (its own refresh may still end late)
        }
        // Fails if the home page never caught up with the reloaded version; later steps read the
        // family through mBlFamilyInfo.
        assertEquals(version, HomePageActivity.mBlFamilyInfo.getVersion());
        return s;
    }

    /** The hub's screen, as the home page opens it. */
    private static Start.Screens hub() {
        return hub(RM_DID, "RM pro+");
    }

    private static Start.Screens hub(String did, String name) {
        Start.Screens s = home(did, name);
        // Tapping the hub's name opens either the template list or the module list, and
        // settleUntil accepts either within 5000 ms.
        assertTrue(s.show(), s.tap(name));
        assertTrue(s.show(), s.settleUntil(5000, RMTemplateListActivity.class, RmModuleListActivity.class));
        return s;
    }

    /** The TV remote made on the hub by matching the Vistar set (power, volume keys tested). */
    private static Start.Screens tvRemote() {
        Start.Screens s = hub();
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_tv), "Vistar");
        tapThenWaitFor(s, "Vistar", "btn_sure");
        tapThenWaitFor(s, "btn_sure", "btn_test");
        assertTrue(s.show(), s.top() instanceof RMTVMatchActivity);
        tapThenWaitFor(s, "btn_test", "btn_control_success");
        s.settle(500);
        assertEquals("260007005456706f7765720d05", lastSent().toLowerCase()); // the Vistar set's power key
        // After power, volume up and volume down are each tested and confirmed in turn, and the
        // last confirmation ends the match on the TV remote.
        tapThenWaitFor(s, "btn_control_success", "Volume up");
        tapThenWaitFor(s, "Volume up", "btn_control_success");
        tapThenWaitFor(s, "btn_control_success", "Volume down");
        tapThenWaitFor(s, "Volume down", "btn_control_success");
        tapThenWaitFor(s, "btn_control_success", "Not now"); // the TV remote asks about a set-top box
        assertTrue(s.show(), s.top() instanceof RMTvActivity);
        tapThenWaitFor(s, "Not now", "btn_mute");
        return s;
    }

    @Test
    public void hubTimerForATvKeyIsAddedAtAPickedTimeAndDeleted() {
        Start.Screens s = tvRemote();
        String before = hubTimers(RM_DID); // (the simulated hub keeps its timers while the JVM runs)
        String timing = RuntimeEnvironment.getApplication().getString(R.string.str_appliances_more_timing);
        tapThenWaitFor(s, "title_right_button", timing);
        tapThenWaitFor(s, timing, "load_more_small_image_list_view");
        String period = RuntimeEnvironment.getApplication().getString(R.string.str_appliances_add_period);
        tapThenWaitFor(s, "title_right_button", period);
        tapThenWaitFor(s, period, "btn_key");
        tapThenWaitFor(s, "btn_key", "btn_mute"); // the TV remote, to pick the key
        tapThenWaitFor(s, "btn_mute", "btn_key");
        tapThenWaitFor(s, "btn_time", "data_picker");
        // The time is set on the picker directly. The list row must then read "07:30  TV" and the
        // hub's timers must hold a |7|30| entry.
        TimePicker picker = (TimePicker) s.find(s.root(), "data_picker");
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        tapThenWaitFor(s, "btn_sure", "btn_key");
        tapThenWaitFor(s, "title_right_button", "name_view");
        assertTrue(s.show(), s.top() instanceof RMTimerListActivity);
        assertTrue(s.show(), s.show().contains("\"07:30  TV\""));
        assertTrue(hubTimers(RM_DID), hubTimers(RM_DID).contains("|7|30|"));

        ListView list = (ListView) s.find(s.root(), "load_more_small_image_list_view");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // a long press on the row
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_common_delete),
                RuntimeEnvironment.getApplication().getString(R.string.str_common_sure));
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_sure)));
        // Waits up to 30 × 100 ms for the hub's timers to equal the snapshot taken before the
        // timer was added, which means the deletion reached the hub.
        for (int i = 0; i < 30 && !hubTimers(RM_DID).equals(before); i++) {
            s.settle(100);
        }
        assertEquals(before, hubTimers(RM_DID));
    }

    /** The hub's timer list (the SDK stand-in's "rmtimer" values). */
    private static String hubTimers(String did) {
        // A get of the rmtimer param. The first value list is turned into JSON text so tests can
        // search it for substrings such as |7|30|.
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("rmtimer");
        return com.alibaba.fastjson.JSON.toJSONString(BLLet.Controller.dnaControl(did, null, get).getData().getVals().get(0));
    }

    @Test
    public void acOneTouchLearnsAKeyThePickedRecognizedSetBecomesTheCloudAc() {
        Start.Screens s = hub(AC_RM_DID, "Bedroom RM pro+");
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_one_touch");
        tapThenWaitFor(s, "btn_ac_one_touch", "1002.gz"); // the hub learns the remote's key; the cloud finds the two sets holding it
        // Only 1001.gz and 1002.gz are offered, and 1003.gz must not show.
        assertTrue(s.show(), s.find(s.root(), "1001.gz") != null && s.find(s.root(), "1003.gz") == null);
        assertTrue(s.tap("1002.gz"));
        assertTrue(s.show(), s.settleUntil(5000, RMCloudAcControlActivity.class));
        // Index 2 of moduleinfo is the new remote, after the hub's module at index 1. It must be
        // type 10 with the picked set's name in extend.
        JSONObject module = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals(10, module.getIntValue("moduletype"));
        assertTrue(module.toJSONString(), module.getString("extend").contains("1002.gz"));
    }

    @Test
    public void acOneTouchWithoutARecognizedSetMakesACustomAc() {
        Start.Screens s = hub(); // the hub learns a remote no set of the IR library holds
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_one_touch");
        tapThenWaitFor(s, "btn_ac_one_touch", "No matching code was found.");
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_ok)));
        assertTrue(s.show(), s.settleUntil(5000, RMCustomAcActivity.class));
        // The same path without a recognized set saves a type-23 module instead and opens
        // RMCustomAcActivity.
        assertEquals(23, CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2).getIntValue("moduletype"));
    }

    /** The custom AC the one-touch match makes when the cloud recognizes no set. */
    private static Start.Screens customAc() {
        // Same path as the test above; returns with RMCustomAcActivity on top for tests that start
        // from the custom AC.
        Start.Screens s = hub();
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_one_touch");
        tapThenWaitFor(s, "btn_ac_one_touch", "No matching code was found.");
        assertTrue(s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_ok)));
        assertTrue(s.show(), s.settleUntil(5000, RMCustomAcActivity.class));
        return s;
    }

    @Test
    public void customAcKeysAreLearnedEditedAndSent() {
        Start.Screens s = customAc();
        String next = RuntimeEnvironment.getApplication().getString(R.string.str_common_next);
        tapThenWaitFor(s, "btn_power", next); // no off key yet: the hub learns it (a guide first)
        tapThenWaitFor(s, next, "title_right_button"); // the key list is shown again when it is saved
        String off = lastSent(); // (learning leaves the learned code as the hub's last one)
        // btn_add learns a second key, then Cool is picked as its mode before saving. The screen
        // must then show Cool and 28°C.
        tapThenWaitFor(s, "btn_add", next);
        tapThenWaitFor(s, next, "btn_save");
        tapThenWaitFor(s, "Cool", "btn_save");
        tapThenWaitFor(s, "btn_save", "temp_view");
        String cool = lastSent();
        assertTrue(s.show(), s.show().contains("#mode_view \"Cool\"") && s.show().contains("#temp_view \"28\u00b0C\""));

        // Each key must resend its own learned code: power sends the off code and Cool sends the
        // cool code.
        tapThenWaitFor(s, "btn_power", "btn_add");
        s.settle(300);
        assertEquals(off, lastSent());
        tapThenWaitFor(s, "Cool", "btn_add");
        s.settle(300);
        assertEquals(cool, lastSent());

        String edit = RuntimeEnvironment.getApplication().getString(R.string.str_common_edit);
        tapThenWaitFor(s, "title_right_button", edit);
        tapThenWaitFor(s, edit, "btn_delete_view");
        tapThenWaitFor(s, "Cool", "Heat"); // in edit mode a key is learned again, then edited
        tapThenWaitFor(s, "Heat", "btn_save");
        String heat = lastSent();
        tapThenWaitFor(s, "btn_save", "temp_view");
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_done), "btn_add");
        tapThenWaitFor(s, "Heat", "btn_add");
        s.settle(300);
        assertEquals(heat, lastSent());
        assertTrue(!heat.equals(cool) && s.show().contains("#mode_view \"Heat\""));
        // The stored content must hold 4|28 and the heat and off codes, and must no longer hold
        // the cool code, which the relearn replaced.
        String content = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2).getJSONArray("moduledev").getJSONObject(0).getString("content");
        assertTrue(content, content.contains("4|28") && content.contains(heat) && content.contains(off) && !content.contains(cool));
    }

    /** Learns a code on the open learning prompt (IR) and says the TV responded to its test. */
    private static String learnTvKey(Start.Screens s) {
        // The learned code is read right after learning. btn_test must then send that same code
        // before yes is answered.
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_rm_study_ir), "btn_test");
        String learned = lastSent(); // (learning leaves the learned code as the hub's last one)
        String yes = RuntimeEnvironment.getApplication().getString(R.string.str_common_yes);
        tapThenWaitFor(s, "btn_test", yes);
        assertEquals(learned, lastSent());
        assertTrue(s.show(), s.tap(yes));
        s.settle(500);
        return learned;
    }

    /** Taps the learn button of the TV key list's row showing the name (scrolled to, as a person would). */
    private static void learnRow(Start.Screens s, String name) {
        ListView list = (ListView) s.find(s.root(), "listview");
        // Scans the adapter rather than the visible rows, since the row may be off screen;
        // setSelection scrolls it into view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((cn.com.fennetec.smartplus.db.data.BLRmButtonInfo) list.getAdapter().getItem(i)).getName())) {
                list.setSelection(i);
                s.settle(300);
                // The child index is the adapter position minus the first visible position; for
                // example, position 9 with first visible 6 is child 3.
                android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Idling for the guard time first keeps OnSingleClickListener from dropping the
                // click as too soon after the last one.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
                assertTrue(row.findViewById(R.id.btn_study).performClick());
                s.settle(500);
                return;
            }
        }
        // Reached only when no row has the name; the error carries the screen dump.
        throw new AssertionError(name + "\n" + s.show());
    }

    @Test
    public void tvKeysRelearnedMediaKeyLearnedAndCustomKeyAdded() {
        Start.Screens s = tvRemote();
        String learn = RuntimeEnvironment.getApplication().getString(R.string.str_devices_remote_correction);
        tapThenWaitFor(s, "btn_medio", "btn_play");
        tapThenWaitFor(s, "btn_play", "btn_play");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_devices_learn_button_first),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // the Vistar set has no media keys
        tapThenWaitFor(s, "tv_back", "btn_mute");

        // Remote correction relearns Power and then learns Play. Both keys must then send their
        // new codes on the remote.
        tapThenWaitFor(s, "title_right_button", learn);
        tapThenWaitFor(s, learn, "listview");
        learnRow(s, "Power");
        String power = learnTvKey(s);
        learnRow(s, "Play");
        String play = learnTvKey(s);
        tapThenWaitFor(s, "title_right_button", "btn_mute");
        tapThenWaitFor(s, "btn_pwr", "btn_mute");
        s.settle(300);
        assertEquals(power, lastSent());
        tapThenWaitFor(s, "btn_medio", "btn_play");
        tapThenWaitFor(s, "btn_play", "btn_play");
        s.settle(300);
        assertEquals(play, lastSent());
        tapThenWaitFor(s, "tv_back", "btn_mute");

        // btn_custom opens the custom keys. A key is learned there, named Subtitles, given a
        // library icon and saved, and tapping it must resend the learned code.
        tapThenWaitFor(s, "btn_custom", "channel_icon_view");
        tapThenWaitFor(s, "channel_icon_view", RuntimeEnvironment.getApplication().getString(R.string.str_rm_study_ir));
        learnTvKey(s);
        s.type("btn_name_view", "Subtitles");
        tapThenWaitFor(s, "module_icon_content", "imagelib_image");
        tapThenWaitFor(s, "imagelib_image", "module_icon_content");
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_common_save), "channel_icon_view");
        String custom = lastSent();
        tapThenWaitFor(s, "Subtitles", "Subtitles");
        s.settle(300);
        assertEquals(s.show(), custom, lastSent());
        // The first irda revision posted must carry the play and power functions and ircodeid
        // 2001.
        String revision = CloudServer.start().getIrda().getRevisions().getJSONObject(0).toJSONString();
        assertTrue(revision, revision.contains("\"function\":\"play\"") && revision.contains("\"function\":\"power\"")
                && revision.contains("\"ircodeid\":2001"));
        // The TV module's content must hold the custom key's name and code and the relearned play
        // and power codes.
        String content = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2).getJSONArray("moduledev").getJSONObject(0).getString("content");
        assertTrue(content, content.contains("Subtitles") && content.contains(custom) && content.contains(play) && content.contains(power));
    }

    @Test
    public void setTopBoxIconAndChannelGuideFlagSetItsHomeShortcutSendsAKey() throws Exception {
        Start.Screens s = hub();
        RuntimeEnvironment.setQualifiers("zh-rCN"); // the province/provider path of set-top boxes is the Chinese one
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_set_top_box), "btn_address");
        tapThenWaitFor(s, "btn_address", "btn_province");
        tapThenWaitFor(s, "btn_province", "Guangdong");
        tapThenWaitFor(s, "Guangdong", "btn_city");
        tapThenWaitFor(s, "btn_city", "Shenzhen");
        tapThenWaitFor(s, "Shenzhen", "btn_city");
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_common_save), "Shenzhen Cable");
        tapThenWaitFor(s, "Shenzhen Cable", "btn_sure");
        tapThenWaitFor(s, "btn_sure", "btn_test");
        for (int i = 0; i < 6 && s.find(s.root(), "btn_pwr") == null; i++) { // each key of the match tried until the code set is sure
            tapThenWaitFor(s, "btn_test", "btn_control_success");
            // Idles for the guard time between the test tap and the confirmation, so the
            // confirmation is not dropped. Each round then waits up to 30 × 100 ms for btn_pwr.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
            s.tap("btn_control_success");
            for (int j = 0; j < 30 && s.find(s.root(), "btn_pwr") == null; j++) s.settle(100);
        }
        assertTrue(s.show(), s.find(s.root(), "btn_pwr") != null); // the set-top box and its channel guide ("TV assistant") are saved
        tapThenWaitFor(s, "btn_mute", "btn_mute");
        s.settle(300);
        // The mute code is read right after pressing mute, to compare with what the shortcut sends
        // later.
        String mute = lastSent();
        String props = RuntimeEnvironment.getApplication().getString(R.string.str_common_properties);
        tapThenWaitFor(s, "title_right_button", props);
        tapThenWaitFor(s, props, "channel_module_enable_view");
        tapThenWaitFor(s, "channel_module_enable_view", "channel_module_enable_view"); // the guide switched off
        tapThenWaitFor(s, "module_icon_content", "imagelib_image");
        tapThenWaitFor(s, "imagelib_image", "module_name_view");
        tapThenWaitFor(s, "title_right_button", "btn_pwr");
        assertTrue(s.show(), s.top() instanceof cn.com.fennetec.smartplus.activity.rm.RMStbActivity);
        JSONObject stb = null, guide = null;
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == 12) stb = (JSONObject) m;
            if (((JSONObject) m).getIntValue("moduletype") == 14) guide = (JSONObject) m;
        }
        assertEquals(guide.toJSONString(), 2, guide.getIntValue("flag")); // hidden
        // The local module table must hold the same flag 2 as the cloud.
        assertEquals(2, new BLModuleInfoDao(OpenHelperManager.getHelper(s.top(), DatabaseHelper.class))
                .queryForId(guide.getString("moduleid")).getFlag());
        assertTrue(stb.getString("icon"), stb.getString("icon").endsWith("1564645616165.png")); // the library's first device icon

        // Pressing power makes a code other than mute the last one sent, so the final check shows
        // that the shortcut itself sent mute.
        tapThenWaitFor(s, "btn_pwr", "btn_pwr");
        // Presses back at most 5 times until the home page is on top, then waits up to 50 × 100 ms
        // for the set-top box entry.
        for (int i = 0; i < 5 && !(s.top() instanceof HomePageActivity); i++) {
            s.top().onBackPressed();
            s.settle(500);
        }
        String set = RuntimeEnvironment.getApplication().getString(R.string.str_devices_set_top_box);
        for (int i = 0; i < 50 && s.find(s.root(), set) == null; i++) {
            s.settle(100);
        }
        tapThenWaitFor(s, set, RuntimeEnvironment.getApplication().getString(R.string.str_devices_mute));
        assertTrue(s.show(), s.top() instanceof RMModuleControlActivity); // the remote's shortcut menu
        // Opening the shortcut menu alone has not sent mute.
        assertTrue(!mute.equals(lastSent()));
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_mute), "menu_layout");
        s.settle(300);
        assertEquals(mute, lastSent());
    }

    @Test
    public void remoteSettingsRenameAndMoveTheTvToAnotherRoom() {
        Start.Screens s = tvRemote();
        String props = RuntimeEnvironment.getApplication().getString(R.string.str_common_properties);
        tapThenWaitFor(s, "title_right_button", props);
        tapThenWaitFor(s, props, "module_name_view");
        s.type("module_name_view", "Bedroom TV");
        // Picking Bedroom moves the TV. The saved module's roomid must equal roominfo index 1, and
        // its name the typed one.
        tapThenWaitFor(s, "Bedroom", "Bedroom");
        tapThenWaitFor(s, "title_right_button", "btn_mute");
        assertTrue(s.show(), s.top() instanceof RMTvActivity);
        assertTrue(s.show(), s.show().contains("\"Bedroom TV\""));
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        JSONObject module = family.getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals("Bedroom TV", module.getString("name"));
        assertEquals(family.getJSONArray("roominfo").getJSONObject(1).getString("roomid"), module.getString("roomid"));
    }

    @Test
    public void lampTemplateAddsARemoteInTheHubsRoomToTheCloudAndTheDatabase() throws Exception {
        Start.Screens s = hub();
        String lamp = RuntimeEnvironment.getApplication().getString(R.string.str_devices_lamp);
        assertTrue(s.tap(lamp));
        assertTrue(s.show(), s.settleUntil(5000, RMLampAndCurtainActivity.class));
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        JSONObject hub = family.getJSONArray("moduleinfo").getJSONObject(1); // after the control centre
        JSONObject module = family.getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals(19, module.getIntValue("moduletype"));
        assertEquals(hub.getString("roomid"), module.getString("roomid"));
        assertEquals(s.show(), "Light", module.getString("name"));
        assertTrue(module.getString("icon").endsWith("rm_lamp.png"));
        // Exactly one local row has that module id, so the lamp is saved once in the database.
        assertEquals(1, new BLModuleInfoDao(OpenHelperManager.getHelper(s.top(), DatabaseHelper.class))
                .queryForEq("moduleId", module.getString("moduleid")).size());
    }

    @Test
    public void acSleepCurveIsSavedAsPeriodTasksOnTheHub() {
        Start.Screens s = hub(AC_RM_DID, "Bedroom RM pro+");
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_one_touch");
        tapThenWaitFor(s, "btn_ac_one_touch", "1002.gz");
        assertTrue(s.tap("1002.gz"));
        assertTrue(s.show(), s.settleUntil(5000, RMCloudAcControlActivity.class));
        tapThenWaitFor(s, "iv_ac_sleep_toggle", RuntimeEnvironment.getApplication().getString(R.string.str_common_ok)); // the night 22:00 - 06:00
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_common_ok), "iv_save");
        assertTrue(s.tap("iv_save"));
        assertTrue(s.show(), s.settleUntil(5000, RMCloudAcControlActivity.class));
        // Counts matches by splitting: n matches give n + 1 parts as long as text follows the last
        // one, which the JSON's closing bracket makes sure of. The night 22:00 to 06:00 every two
        // hours is 22, 0, 2, 4 and 6, so five tasks.
        String timers = hubTimers(AC_RM_DID); // one every two hours through the night, every day
        assertEquals(timers, 5, timers.split("\\|1234567\\|\\.sleep").length - 1);
        assertTrue(timers, timers.contains("|1|22|0|1234567|.sleep") && timers.contains("|1|6|0|1234567|.sleep"));

        String timing = RuntimeEnvironment.getApplication().getString(R.string.str_appliances_more_timing);
        String curve = RuntimeEnvironment.getApplication().getString(R.string.str_rm_ac_sleep_curve);
        tapThenWaitFor(s, "title_right_button", timing);
        // The timer list must then show the sleep curve as an entry.
        tapThenWaitFor(s, timing, curve);
        assertTrue(s.show(), s.top() instanceof RMTimerListActivity && s.find(s.root(), curve) != null);
    }

    /** Taps (after the app's double-tap guard time), then lets the app run until the key can be found (or about 15 s passed). */
    private static void tapThenWaitFor(Start.Screens s, String tap, String next) {
        // Idles the main looper for MIN_CLICK_DELAY_TIME first, so OnSingleClickListener does not
        // drop this tap as too soon after the last. The wait runs up to 150 × 100 ms and does not
        // fail on its own when next never shows, so callers assert on what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
        assertTrue(tap + "\n" + s.show(), s.tap(tap));
        for (int i = 0; i < 150 && s.find(s.root(), next) == null; i++) {
            s.settle(100);
        }
    }

    /** The code the hub sent last (the SDK stand-in answers "get irda" with it). */
    private static String lastSent() {
        // Always reads RM_DID's irda value, whichever hub the test opened; the tests on AC_RM_DID
        // never call it.
        BLStdControlParam get = new BLStdControlParam();
        get.setAct("get");
        get.getParams().add("irda");
        return String.valueOf(BLLet.Controller.dnaControl(RM_DID, null, get).getData().getVals().get(0).get(0).getVal());
    }

    @Test
    public void acByBrandTestsAKeySavesTheRemoteAndSendsModeTemperatureSpeed() throws Exception {
        Start.Screens s = hub();
        tapThenWaitFor(s, RuntimeEnvironment.getApplication().getString(R.string.str_devices_air_conditioner), "btn_ac_brand");
        tapThenWaitFor(s, "btn_ac_brand", "Coolair");
        assertTrue(s.show(), s.find(s.root(), "btn_custom_channel") == null); // only the set-top box's channel list has it
        tapThenWaitFor(s, "Coolair", "btn_test");
        assertTrue(s.show(), s.top() instanceof RMCloudAcMatch2Activity);
        // Picking Coolair must have downloaded its code sets 1001.gz and 1002.gz into
        // BLStorageUtils.CONCODE_PATH before the match screen tests one.
        assertTrue(new File(BLStorageUtils.CONCODE_PATH, "1001.gz").exists());
        assertTrue(new File(BLStorageUtils.CONCODE_PATH, "1002.gz").exists());

        tapThenWaitFor(s, "btn_test", "btn_control_success");
        s.settle(500);
        // The tested key's frame must contain 0a1b2c.
        assertTrue(lastSent(), lastSent().toLowerCase().contains("0a1b2c"));
        assertTrue(s.tap("btn_control_success")); // saves the remote; the home page opens its control screen
        assertTrue(s.show(), s.settleUntil(5000, RMCloudAcControlActivity.class));
        JSONObject module = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals(10, module.getIntValue("moduletype"));

        assertTrue(s.show(), s.show().contains("\"24.5\u00b0C\"")); // the hub's room temperature
        s.tap("btn_pwr");
        s.settle(300);
        // The frame fields trace each control: status 1 after power, then mode 1 after Cool.
        assertEquals(1, acSent()[1]); // on
        s.tap("btn_mode_cool");
        s.settle(300);
        assertEquals(1, acSent()[2]);
        // The temperature must be one higher after up. After the wind up, the button field must be
        // 4 and the speed must have changed.
        int temperature = acSent()[3];
        up(s, "btn_temp_control");
        assertEquals(temperature + 1, acSent()[3]);
        int speed = acSent()[4];
        up(s, "btn_wind_control");
        assertEquals(4, acSent()[0]);
        assertTrue(speed != acSent()[4]);
    }

    /** Presses the up key of a BLRMControlBtnView (its first button), a person's tap later. */
    private static void up(Start.Screens s, String control) {
        // Idles for the guard time, then clicks the control's child at index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
        ((ViewGroup) s.find(s.root(), control)).getChildAt(1).performClick();
        s.settle(300);
    }

    /** Button, status, mode, temperature and wind speed of the AC frame the hub sent last (BLIrdaConLib stand-in format). */
    private static int[] acSent() {
        // Reads five one-byte fields starting 12 bytes before the end. For example, with a 20-byte
        // frame (40 hex digits) n is 20, and the fields are bytes 8 to 12, that is hex digits 16
        // up to 26. Each field is parsed in base 16, so its value is 0 to 255.
        String hex = lastSent();
        int n = hex.length() / 2;
        int[] fields = new int[5];
        for (int i = 0; i < 5; i++) {
            fields[i] = Integer.parseInt(hex.substring((n - 12 + i) * 2, (n - 11 + i) * 2), 16);
        }
        return fields;
    }

    @Test
    public void tvMatchTestsKeysThroughTheHubCreatesTheTvRemote() throws Exception {
        Start.Screens s = tvRemote();
        // The mute key and then the number pad's 1 must each send their set's code.
        tapThenWaitFor(s, "btn_mute", "btn_num");
        s.settle(300);
        assertEquals("2600060054566d7574650d05", lastSent().toLowerCase());
        tapThenWaitFor(s, "btn_num", "btn_num_1");
        tapThenWaitFor(s, "btn_num_1", "btn_num_1");
        s.settle(300);
        assertEquals("260003005456310d05", lastSent().toLowerCase());
        // The match must have saved one type-11 module in the cloud and exactly one row with its
        // id in the local table.
        JSONObject module = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").getJSONObject(2);
        assertEquals(11, module.getIntValue("moduletype"));
        assertEquals(1, new BLModuleInfoDao(OpenHelperManager.getHelper(s.top(), DatabaseHelper.class))
                .queryForEq("moduleId", module.getString("moduleid")).size());
    }
}
