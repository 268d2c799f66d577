/*
 * Drives the RM hub's remote screens end to end under Robolectric against the CloudServer. Each
 * test signs in through Flow, then either puts the RM pro+ into the family with rmInFamily or
 * hands the device straight to a screen with open. It then taps through the screens by view key or
 * shown text and checks two things: the code the hub sent last (lastIrSent, lastFrameText) and the
 * modules the cloud family holds. tap and tapWhenShown wait for a key to show before pressing it,
 * and tap also waits for the expected next activity. stbMatched and stbProvidersOfShenzhen are
 * shared set-up paths that leave the screens on the set-top box remote or on its provider list.
 */
package cn.com.fennetec.smartplus;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.rm.AddWisterModuleActivity;
import cn.com.fennetec.smartplus.activity.rm.CustomProviderActivity;
import cn.com.fennetec.smartplus.activity.rm.RMBlindConfigActivity;
import cn.com.fennetec.smartplus.activity.rm.RMBlindTypeListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMFennetecControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMLampAndCurtainActivity;
import cn.com.fennetec.smartplus.activity.rm.RMLampAndCurtainAmendActivity;
import cn.com.fennetec.smartplus.activity.rm.RMAcTvBrandListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbInputPostCodeActivity;
import cn.com.fennetec.smartplus.activity.rm.RmStbOperatorActivity;
import cn.com.fennetec.smartplus.activity.rm.RmStbOperatorServicesActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelCustomEditActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelEditActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcConfigActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcNameEditActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcShortcutControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcSwitchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTemplateListActivity;
import cn.com.fennetec.smartplus.activity.rm.RmTcProductListActivity;
import cn.com.fennetec.smartplus.activity.rm.RmCustomActivity;
import cn.com.fennetec.smartplus.activity.rm.RmCustomAmendActivity;
import cn.com.fennetec.smartplus.activity.rm.RmCustomBtnEditActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbAddressChooseActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbBrandListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbCityListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbMatchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbMatchReadyActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbProvinceListActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.start.Start;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** RM remote hub, part 2: set-top boxes (and, later, channels, lamps, curtains, custom remotes, RF switches). */
@RunWith(RobolectricTestRunner.class)
public class RmRemoteMoreTest {

    /**
     * Device id of the RM pro+. rm(), the device record rmInFamily posts and lastIrSent all use
     * it, so the three must agree or the screens, the family data and the sent codes would refer
     * to different devices.
     */
    private static final String RM_DID = "00000000000000000000020000000002";

    /**
     * Starts the CloudServer before each test; the helpers below reach its data again through
     * CloudServer.start().
     */
    @Before
    public void cloud() {
        CloudServer.start();
    }

    /** The RM pro+ of the simulated LAN as the device list hands it to the template screen. */
    private static BLDeviceInfo rm() {
        // Filled field by field to match the record rmInFamily posts (same did, mac, pid, device
        // type, name and terminal id), so the intent extras and the family data describe one
        // device.
        BLDeviceInfo rm = new BLDeviceInfo();
        rm.setDid(RM_DID);
        rm.setMac("02:00:00:00:00:02");
        rm.setPid("0000000000000000000000002a270000");
        rm.setDeviceType(10026);
        rm.setName("RM pro+");
        rm.setKey("005a17e0000000000000000000000002");
        rm.setTerminalId(2);
        return rm;
    }

    /**
     * The RM pro+ added to the family's first room as adding a device leaves it (the device, its own module, its
     * script), the app's family and device list read anew.
     */
    static void rmInFamily() throws Exception {
        // Needs HomePageActivity.mBlFamilyInfo already set, as Flow.signedInHome leaves it; every
        // test that calls this calls signedInHome first.
        EControlApplication app = (EControlApplication) RuntimeEnvironment.getApplication();
        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        CloudServer.start().getData().addDevice(family, JSON.parseObject("{did:'" + RM_DID
                + "',mac:'02:00:00:00:00:02',pid:'0000000000000000000000002a270000',devtype:10026,name:'RM pro+',"
                + "aeskey:'005a17e0000000000000000000000002',terminalid:2}"));
        // The module is type 3 with followdev 1 and lists the hub as its one device; its room is
        // the first entry of the family's roominfo as the cloud data holds it.
        JSONObject module = JSON.parseObject("{moduletype:3,followdev:1,name:'RM pro+',moduledev:[{did:'" + RM_DID + "'}]}");
        module.put("roomid", CloudServer.start().getData().getFamilyData(family).getJSONArray("roominfo").getJSONObject(0).getString("roomid"));
        CloudServer.start().getData().addModule(family, module, null);
        // The app then pulls the cloud data into its database, re-reads the family record into
        // HomePageActivity and switches the device manager to that family, so the app's own state
        // includes the hub before any screen opens.
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        app.mBLFamilyManager.checkoutCloudData(db, app.mBLFamilyManager.getCloudUserFamilyVersionSync());
        HomePageActivity.mBlFamilyInfo = app.mBLFamilyManager.queryFamilyInfo(family);
        app.mBLDeviceManager.switchFamily(family);
        // Downloads the script for the hub's pid, as the add-device flow does.
        BLLet.Controller.downloadScript(rm().getPid());
    }

    /** Opens a screen above the home page with the extras RMTemplateListActivity.toActivity passes. */
    static void open(Start.Screens s, Class<? extends android.app.Activity> screen, int type, String name) throws Exception {
        // The room extra is the family's first room from the local database, so the family must
        // already be in the database (after sign-in or rmInFamily); the device extra is always the
        // RM built by rm().
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("INTENT_NAME", name);
        i.putExtra("INTENT_DEVICE", rm());
        i.putExtra("INTENT_TYPE", type);
        i.putExtra("INTENT_ROOM", new FamilyRoomRelationDao(helper).queryFamilyAllRoomList(
                HomePageActivity.mBlFamilyInfo.getFamilyId()).get(0));
        // The current top screen is paused and stopped before the new one is built, as Android
        // does when an activity is covered. The new activity is then appended, so the last element
        // of s.stack stays the top screen, which tap and the other helpers act on.
        s.stack.get(s.stack.size() - 1).pause().stop();
        s.stack.add(Robolectric.buildActivity(screen, i).setup());
        s.settle(300);
    }

    /**
     * Presses the view found by key (a view key or shown text) and fails with the screen dump
     * unless Flow.await sees the next activity within 10000 ms.
     */
    private static void tap(Start.Screens s, String key, Class<?> next) {
        // Waits up to 40 settle steps of 250 ms, about 10 s, for the key to be found. The tap
        // assert below then fails if it is still missing.
        for (int i = 0; i < 40 && s.find(s.root(), key) == null; i++) {
            s.settle(250); // a progress dialog still covers the screen
        }
        assertTrue(key + "\n" + s.show(), s.tap(key));
        assertTrue(key + " -> " + next.getSimpleName() + "\n" + s.show(), Flow.await(s, 10000, next));
        // The closing 600 ms settle lets the new screen finish its first loading before the caller
        // inspects it.
        s.settle(600);
    }

    /** The IR code the simulated RM sent last, as hex. */
    private static String lastIrSent() {
        // Asks the hub by RM_DID for its irda value and takes the first value of the first entry;
        // String.valueOf turns it into the hex text the asserts compare. Only the latest code is
        // visible, so tests read it right after the tap whose code they check.
        return String.valueOf(BLLet.Controller.dnaControl(RM_DID, null, BLDevCtrDataUtils.getDevStatus("irda"))
                .getData().getVals().get(0).get(0).getVal());
    }

    /** A set-top box matched by province, city and provider (the code set 3001 saved), standing on its remote. */
    private static Start.Screens stbMatched() throws Exception {
        // Continues from the Shenzhen provider list, so the Chinese qualifiers set there still
        // apply to the screens that follow.
        Start.Screens s = stbProvidersOfShenzhen();
        tap(s, "Shenzhen Cable", RMStbMatchReadyActivity.class);
        tap(s, "btn_sure", RMStbMatchActivity.class);
        s.turn(); // the phone turned and back: the screen, made anew twice, keeps the code sets to test
        s.turn();
        s.settle(600);
        // power is the same in both code sets; volume up tells them apart, then the set is saved
        tap(s, "btn_test", RMStbMatchActivity.class);
        tap(s, "btn_control_success", RMStbMatchActivity.class);
        tap(s, "btn_test", RMStbMatchActivity.class);
        // The second confirmation ends the match; tap checks that it leaves the screens on
        // RMStbActivity, the saved box's remote.
        tap(s, "btn_control_success", RMStbActivity.class);
        return s;
    }

    /** The set-top box's provider list with the address Guangdong, Shenzhen chosen. */
    private static Start.Screens stbProvidersOfShenzhen() throws Exception {
        Start.Screens s = Flow.signedInHome();
        RuntimeEnvironment.setQualifiers("zh-rCN"); // the province/provider path is the Chinese one
        // Opens the brand list straight on the RM with type 12 and name STB. This path never calls
        // rmInFamily, so the device reaches the screen only through the intent.
        open(s, RMStbBrandListActivity.class, 12, "STB");
        tap(s, "btn_address", RMStbAddressChooseActivity.class);
        tap(s, "btn_province", RMStbProvinceListActivity.class);
        tap(s, "Guangdong", RMStbAddressChooseActivity.class);
        tap(s, "btn_city", RMStbCityListActivity.class);
        tap(s, "Shenzhen", RMStbAddressChooseActivity.class);
        // Saving the address returns to the brand list, which then lists the providers the callers
        // tap, such as Shenzhen Cable.
        tap(s, RuntimeEnvironment.getApplication().getString(R.string.str_common_save), RMStbBrandListActivity.class);
        return s;
    }

    @Test
    public void setTopBoxMatchedByProvinceCityAndProviderThenUsed() throws Exception {
        Start.Screens s = stbMatched();

        // Counts the cloud family's modules: type 12 for the box, and type 14 when its first
        // device's content names CCTV-5, the channel list saved along with it. A duplicate save of
        // either would make its count 2 and fail.
        int stb = 0, channels = 0;
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            int type = ((JSONObject) m).getIntValue("moduletype");
            if (type == 12) stb++;
            if (type == 14 && ((JSONObject) m).getJSONArray("moduledev").getJSONObject(0).getString("content").contains("CCTV-5")) channels++;
        }
        assertEquals(1, stb);
        assertEquals(1, channels);

        // The power key of the saved remote must send the power code of the matched set.
        assertTrue(s.tap("btn_pwr"));
        s.settle(1000);
        assertEquals("26000001", lastIrSent());
    }

    /** Learns a code on the open learning prompt (IR), tests it and says the appliance responded. */
    private static String learn(Start.Screens s) {
        // The IR study option starts learning, and 1500 ms of settling lets the hub learn.
        // btn_test then sends the learned code, which is read back before yes confirms that the
        // appliance responded.
        assertTrue(s.show(), s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_rm_study_ir)));
        s.settle(1500);
        assertTrue(s.show(), s.tap("btn_test"));
        s.settle(500);
        String learned = lastIrSent();
        assertTrue(s.show(), s.tap(RuntimeEnvironment.getApplication().getString(R.string.str_common_yes)));
        s.settle(500);
        return learned;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void customPanelLearnedAmendedAndKeyEdited() throws Exception {
        Start.Screens s = Flow.signedInHome();
        rmInFamily();
        // Type 0 with no name opens the hub's template list, from which the self-defined panel is
        // picked.
        open(s, RMTemplateListActivity.class, 0, null);
        tap(s, text(R.string.str_devices_self_defined_panel), RmCustomActivity.class);

        assertTrue(s.tap("channel_icon_view")); // the cell after the keys learns a new one
        s.settle(500);
        String first = learn(s);
        // Learning moves on to the key edit screen, where the new key gets its name and icon.
        assertTrue(s.show(), s.top() instanceof RmCustomBtnEditActivity);
        s.type("btn_name_view", "Fan");
        tap(s, text(R.string.str_common_save), RmCustomBtnEditActivity.class); // no icon yet: the key is not saved
        // The refused save is shown by the choose-icon toast.
        assertEquals(text(R.string.str_devices_choose_button_icon), ShadowToast.getTextOfLatestToast());
        tap(s, "module_icon_content", ImageLibMainActivity.class);
        tap(s, "imagelib_image", RmCustomBtnEditActivity.class);
        tap(s, text(R.string.str_common_save), RmCustomActivity.class);
        // Tapping the new Fan key must send the first learned code.
        tap(s, "Fan", RmCustomActivity.class);
        assertEquals(first, lastIrSent());

        // Remote correction relearns the same Fan key, so afterwards it must send the second code
        // instead of the first.
        assertTrue(s.tap("title_right_button"));
        tap(s, text(R.string.str_devices_remote_correction), RmCustomAmendActivity.class);
        assertTrue(s.tap("btn_study"));
        s.settle(500);
        String second = learn(s);
        tap(s, text(R.string.str_common_save), RmCustomActivity.class);
        tap(s, "Fan", RmCustomActivity.class);
        assertEquals(second, lastIrSent());
        // The two learned codes differ, so the two equality checks above could not both pass by
        // accident.
        assertNotEquals(first, second);
        assertTrue(s.tap("title_right_button"));
        // Edit mode renames the key; the new label must then show on the panel.
        tap(s, text(R.string.str_common_edit), RmCustomActivity.class);
        tap(s, "Fan", RmCustomBtnEditActivity.class);
        s.type("btn_name_view", "Fan high");
        tap(s, text(R.string.str_common_save), RmCustomActivity.class);
        assertTrue(s.show(), s.find(s.root(), "Fan high") != null);
        String content = null;
        // If several type-20 modules existed, the last one would win. Its content must hold the
        // new name and the second code; both sides are lower-cased so hex letter case does not
        // matter.
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == 20) content = ((JSONObject) m).getJSONArray("moduledev").getJSONObject(0).getString("content");
        }
        assertTrue(content, content.contains("Fan high") && content.toLowerCase().contains(second.toLowerCase()));
    }

    /** A finger on the lamp's "On", which lies on the control's upper half. */
    private static void lampOn(Start.Screens s) {
        // The point {0.5f, 0.25f} is taken relative to the control and puts the finger in its
        // upper half, where On lies.
        assertTrue(s.show(), s.drag(text(R.string.str_scene_batch_switch_open), new float[]{0.5f, 0.25f}));
        s.settle(500);
    }

    @Test
    public void lampRemoteLearnedUsedAndRelearned() throws Exception {
        Start.Screens s = Flow.signedInHome();
        rmInFamily();
        open(s, RMTemplateListActivity.class, 0, null);
        tap(s, text(R.string.str_devices_lamp), RMLampAndCurtainActivity.class);
        // Before any code is learned, On only raises the learn-this-button-first toast.
        lampOn(s);
        assertEquals(text(R.string.str_devices_learn_button_first), ShadowToast.getTextOfLatestToast());

        String[] codes = new String[2];
        // On is relearned twice through remote correction. Each round must make On send the newly
        // learned code, and the final inequality shows that the second round really replaced the
        // first.
        for (int i = 0; i < 2; i++) {
            assertTrue(s.tap("title_right_button"));
            tap(s, text(R.string.str_devices_remote_correction), RMLampAndCurtainAmendActivity.class);
            assertTrue(s.show(), s.tap("btn_on_study"));
            s.settle(500);
            codes[i] = learn(s);
            tap(s, text(R.string.str_common_save), RMLampAndCurtainActivity.class);
            lampOn(s);
            assertEquals(codes[i], lastIrSent());
        }
        assertNotEquals(codes[0], codes[1]);
    }

    /** The text of the frame the simulated RM sent last (its hex decoded). */
    private static String lastFrameText() {
        // Each pair of hex digits becomes one byte; for example, "4142" gives 0x41, 0x42 and the
        // text "AB". ISO-8859-1 maps every byte to exactly one char, so no byte is dropped or
        // merged. With an odd-length hex, the last digit would be ignored because length / 2
        // rounds down.
        String hex = lastIrSent();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void rfBlindAddedTypedScriptDownloadedPairedAndControlled() throws Exception {
        Start.Screens s = Flow.signedInHome();
        rmInFamily();
        open(s, RMTemplateListActivity.class, 0, null);
        tap(s, text(R.string.str_devices_curtain), AddWisterModuleActivity.class);
        // Bedroom is chosen over the room that open passed in, so the check below proves the
        // module follows the room picked on this screen.
        assertTrue(s.show(), s.tap("Bedroom")); // not the room the hub's screen came with
        tap(s, "done_btn", RMBlindTypeListActivity.class);
        tap(s, text(R.string.fennetec_kaihe), RMBlindConfigActivity.class);
        // Picking the blind type must have downloaded the script for pid
        // 000000000000000000000000859c0000; the check is that its file under the external cache
        // dir is non-empty.
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getExternalCacheDir(),
                "let/script/000000000000000000000000859c0000.script").length() > 0);
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        int blinds = 0;
        String room = null, bedroom = null;
        // Exactly one type-22 module must exist, and its roomid must be the one roominfo gives for
        // the room named Bedroom.
        for (Object m : family.getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == 22) {
                blinds++;
                room = ((JSONObject) m).getString("roomid");
            }
        }
        assertEquals(1, blinds);
        for (Object r : family.getJSONArray("roominfo")) {
            if ("Bedroom".equals(((JSONObject) r).getString("name"))) bedroom = ((JSONObject) r).getString("roomid");
        }
        assertEquals(bedroom, room);

        // Pairing: the config view, a confirmation, then the test button. The frame the hub sends
        // must contain curtain_pair, and confirming again opens the control screen.
        assertTrue(s.tap("rm_blind_config_tv"));
        s.settle(500);
        assertTrue(s.show(), s.tap(text(R.string.str_common_sure)));
        s.settle(1000);
        assertTrue(s.show(), s.tap("rm_config_test_btn"));
        s.settle(1000);
        assertTrue(lastFrameText(), lastFrameText().contains("curtain_pair"));
        tap(s, text(R.string.str_common_sure), RMFennetecControlActivity.class);

        // fennetec_right must send a frame whose text contains a curtain_postion value of 100 at
        // idx 1, matched exactly as written here.
        assertTrue(s.tap("fennetec_right"));
        s.settle(1000);
        assertTrue(lastFrameText(), lastFrameText().contains("\"curtain_postion\"],\"vals\":[[{\"idx\":1,\"val\":100}]]"));
    }

    /** The content of the family's first module of a type in the cloud stand-in. */
    private static String cloudContent(int type) {
        // Returns the content of the first device of the first module of that type, or null when
        // the family has no module of the type.
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == type) {
                return ((JSONObject) m).getJSONArray("moduledev").getJSONObject(0).getString("content");
            }
        }
        return null;
    }

    /** Opens the title's "more" menu and picks a row at once. */
    private static void menu(Start.Screens s, String row) {
        // Clicks the row through its ListView instead of tapping the text, so the list's
        // item-click listener runs. The row text must sit two levels below the ListView, for
        // example a text view inside the row layout.
        assertTrue(s.tap("title_right_button"));
        s.settle(300);
        android.view.View v = s.find(s.root(), row);
        assertTrue(row + "\n" + s.show(), v != null);
        android.widget.ListView list = (android.widget.ListView) v.getParent().getParent();
        // The adapter position from getPositionForView is used as the child index, the position
        // and the id alike.
        int pos = list.getPositionForView(v);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        s.settle(500);
    }

    /** Clicks the last cell of the channel grid (the "+" cell). */
    private static void tapAddChannel(Start.Screens s, Class<?> next) {
        // The last adapter position is the + cell. Its view is built fresh from the adapter and
        // clicked with id 0, so no child of the grid has to be on screen.
        android.widget.GridView grid = (android.widget.GridView) s.find(s.root(), "module_gridview");
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, 0);
        assertTrue(s.show(), Flow.await(s, 10000, next));
        s.settle(600);
    }

    @Test
    public void channelGuideSendsDigitsAndItsListIsEdited() throws Exception {
        Start.Screens s = stbMatched();
        tap(s, "btn_channel", RMStbChannelActivity.class);
        tap(s, "CCTV-5", RMStbChannelActivity.class);
        assertEquals("26009452", lastIrSent()); // the digit 5 of the code set 3001

        // a channel from the provider's list
        tapAddChannel(s, RMStbChannelEditActivity.class);
        // From the provider's list: the + cell, the list, Shenzhen TV, then save. The type-14
        // content must then name the channel.
        tap(s, "btn_channel_layout", RMStbChannelListActivity.class);
        tap(s, "Shenzhen TV", RMStbChannelEditActivity.class);
        tap(s, text(R.string.str_common_save), RMStbChannelActivity.class);
        assertTrue(cloudContent(14), cloudContent(14).contains("Shenzhen TV"));

        // a channel of its own
        tapAddChannel(s, RMStbChannelEditActivity.class);
        tap(s, "btn_channel_layout", RMStbChannelListActivity.class);
        s.settle(600);
        // The custom-channel button leads to a form for a name and number of the user's own.
        tap(s, "btn_custom_channel", RMStbChannelCustomEditActivity.class);
        s.type("tv_name_view", "My TV");
        s.type("tv_num_view", "88");
        tap(s, text(R.string.str_common_save), RMStbChannelActivity.class);
        assertTrue(cloudContent(14), cloudContent(14).contains("My TV"));
        tap(s, "My TV", RMStbChannelActivity.class);
        assertEquals("26009455", lastIrSent()); // the digit 8

        // edited: the custom channel renumbered, CCTV-1 deleted, the list saved
        menu(s, text(R.string.str_common_edit));
        tap(s, "My TV", RMStbChannelCustomEditActivity.class);
        s.type("tv_num_view", "89");
        tap(s, text(R.string.str_common_save), RMStbChannelActivity.class); // back on the list, still editing
        android.view.View cctv1 = (android.view.View) s.find(s.root(), "CCTV-1").getParent();
        assertTrue(cctv1.findViewById(R.id.btn_delete).performClick());
        s.settle(500);
        tap(s, text(R.string.str_common_sure), RMStbChannelActivity.class);
        tap(s, text(R.string.str_common_save), RMStbChannelActivity.class);
        // Edit mode has ended when the title button shows and the save text is gone.
        assertTrue(s.show(), s.find(s.root(), "title_right_button") != null && s.find(s.root(), text(R.string.str_common_save)) == null);
        String content = cloudContent(14);
        assertTrue(content, content.contains("\"89\"") && !content.contains("CCTV-1") && content.contains("CCTV-5"));
        assertTrue(content, content.contains("\"channelId\":121")); // the channel added from the provider's list
    }

    @Test
    public void setTopBoxMatchedByPostcodeAndOperator() throws Exception {
        Start.Screens s = Flow.signedInHome(); // the US path: its country is "US"
        rmInFamily();
        open(s, RMTemplateListActivity.class, 0, null);
        tap(s, text(R.string.str_devices_set_top_box), RMAcTvBrandListActivity.class);
        tap(s, "Boxon", RMStbInputPostCodeActivity.class);
        s.type("post_code_view", "94103"); // the fifth digit looks the code up
        assertTrue(s.show(), Flow.await(s, 10000, RmStbOperatorServicesActivity.class));
        s.settle(600);
        // The city shown must be the one the typed postcode resolved to.
        assertTrue(s.show(), ((android.widget.TextView) s.find(s.root(), "city_view")).getText().toString().contains("San Francisco"));
        tap(s, "select_stb_brand_layout", RmStbOperatorActivity.class);
        tap(s, "Bay Cable", RmStbOperatorServicesActivity.class);
        assertTrue(s.tap("select_stb_service_layout"));
        s.settle(500);
        // The satellite service and btn_next lead to the same two-key match that the province path
        // uses.
        tap(s, "satellite", RmStbOperatorServicesActivity.class);
        tap(s, "btn_next", RMStbMatchReadyActivity.class);
        tap(s, "btn_sure", RMStbMatchActivity.class);
        tap(s, "btn_test", RMStbMatchActivity.class);
        tap(s, "btn_control_success", RMStbMatchActivity.class);
        tap(s, "btn_test", RMStbMatchActivity.class);
        tap(s, "btn_control_success", RMStbActivity.class);

        // The last type-14 module's extend is parsed as JSON. It must hold the typed postcode, the
        // provider and city ids the picks led to, and the service type picked.
        String extend = null;
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            if (((JSONObject) m).getIntValue("moduletype") == 14) extend = ((JSONObject) m).getString("extend");
        }
        JSONObject relation = JSON.parseObject(extend);
        assertEquals("94103", relation.getString("postcode"));
        assertEquals(8, relation.getIntValue("providerid"));
        assertEquals(60075, relation.getIntValue("cityid"));
        assertEquals("satellite", relation.getString("providertype"));
        assertTrue(s.tap("btn_pwr"));
        s.settle(1000);
        assertEquals("26000001", lastIrSent());
    }

    /** Taps a view once it shows (the cloud answers in the background), then lets the app run. */
    private static void tapWhenShown(Start.Screens s, String key) {
        // Retries the tap up to 50 times with 100 ms settles, about 5 s. Unlike tap it never fails
        // by itself when the view does not show, so the caller's next step fails instead.
        for (int i = 0; i < 50 && !s.tap(key); i++) {
            s.settle(100);
        }
        s.settle(300);
    }

    /** The (lower-case hex) code of a button of a module content. */
    private static String buttonCode(String content, String function) {
        // The content is a JSON array of buttons. The first button whose function matches gives
        // the first code of its codeList, lower-cased to compare with lastIrSent().toLowerCase();
        // null if no button has that function.
        for (Object b : JSON.parseArray(content)) {
            if (function.equals(((JSONObject) b).getString("function"))) {
                return ((JSONObject) b).getJSONArray("codeList").getJSONObject(0).getString("code").toLowerCase();
            }
        }
        return null;
    }

    @Test
    public void rfTouchSwitchPickedNamedPairedAndSwitched() throws Exception {
        Start.Screens s = Flow.signedInHome();
        rmInFamily();
        // Add, then add_device, then the Remote hubs category, each tapped once the cloud's answer
        // has drawn it.
        tapWhenShown(s, text(R.string.str_devices_add));
        tapWhenShown(s, "add_device");
        tapWhenShown(s, "Remote hubs");
        tap(s, "RF touch switch", RmTcProductListActivity.class);
        tap(s, "RF touch switch-2", RMTcNameEditActivity.class);
        s.type("line_1_view", "Hall");
        tap(s, text(R.string.str_common_save), RMTcNameEditActivity.class); // the second line has no name yet
        assertEquals(text(R.string.str_devices_enter_second_way_switch_name), ShadowToast.getTextOfLatestToast());
        s.type("line_2_view", "Porch");
        tap(s, text(R.string.str_common_save), RMTcConfigActivity.class);
        tap(s, text(R.string.str_start_devices_pairing), RMTcConfigActivity.class);
        String pairing = lastIrSent();
        tap(s, text(R.string.str_common_yes), RMTcSwitchActivity.class);

        String content = cloudContent(16);
        assertTrue(content, content != null && content.contains("Porch") && content.contains("line_2_on"));
        String code = buttonCode(content, "line_1_on");
        assertNotEquals(pairing, code);
        assertTrue(((android.view.ViewGroup) s.find(s.root(), "line_1_control")).getChildAt(1).performClick()); // its upper half
        s.settle(1000);
        assertEquals(code.toLowerCase(), lastIrSent().toLowerCase());
        // All off must send the code stored under the all_off function.
        tap(s, text(R.string.str_audio_all_close), RMTcSwitchActivity.class);
        assertEquals(buttonCode(content, "all_off"), lastIrSent().toLowerCase());

        // the shortcut from the home page's module
        s.top().onBackPressed();
        s.settle(500);
        tap(s, "RF touch switch", RMTcShortcutControlActivity.class);
        tap(s, "btn_line_2_on", RMTcShortcutControlActivity.class);
        assertEquals(buttonCode(content, "line_2_on"), lastIrSent().toLowerCase());
    }

    @Test
    public void customProviderSavedAsTheUsersOwnAndReported() throws Exception {
        Start.Screens s = stbProvidersOfShenzhen();
        tap(s, text(R.string.str_devices_set_top_box_mine), CustomProviderActivity.class);
        s.type("provider_view", "Home Cable");
        s.type("type_view", "HC-100");
        // An invalid address keeps the form open with the invalid-email toast.
        s.type("email_view", "not-an-address");
        tap(s, text(R.string.str_common_save), CustomProviderActivity.class);
        assertEquals(text(R.string.str_account_err_incalid_email), ShadowToast.getTextOfLatestToast());
        s.type("email_view", "tester@example.com");
        // With a valid address, saving leads on to RMStbActivity.
        tap(s, text(R.string.str_common_save), RMStbActivity.class);

        // Exactly one feedback must be posted, and its info must carry the model typed.
        assertEquals(1, CloudServer.start().getFeedback().size());
        assertTrue(CloudServer.start().getFeedback().get(0).getString("info"),
                CloudServer.start().getFeedback().get(0).getString("info").contains("HC-100"));
        // A type-12 module must also exist in the cloud family.
        boolean stb = false;
        for (Object m : CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo")) {
            stb |= ((JSONObject) m).getIntValue("moduletype") == 12;
        }
        assertTrue("the set-top box module", stb);
        // the provider list of that address now holds the user's own
        open(s, RMStbBrandListActivity.class, 12, "STB");
        // Waits up to 40 × 250 ms for the list to load; the user's own provider and the listed
        // Shenzhen Cable must both be in it.
        for (int i = 0; i < 40 && s.find(s.root(), "Home Cable") == null; i++) {
            s.settle(250);
        }
        assertTrue(s.show(), s.find(s.root(), "Home Cable") != null && s.find(s.root(), "Shenzhen Cable") != null);
    }
}
