/*
 * Drives the scene and linkage screens under Robolectric against the local cloud server, starting
 * each test from SensorSceneTest.homeWith with chosen simulated devices, then checks what the
 * cloud stored and what the plug reports. Small helpers serve the tests: str reads string
 * resources, text reads a TextView by its key, picker finds the first NumberPicker depth-first,
 * plug reads one interface value of the SP device, and photoTaken plays the camera's reply. Before
 * each test the cloud server is started and the simulated passthrough is reset.
 */
package cn.com.fennetec.smartplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SimPassthrough;
import cn.com.fennetec.smartplus.activity.DNAH5Activity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneEditActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.start.Start;

import static cn.com.fennetec.smartplus.SensorSceneTest.SP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scenes and linkage rules made from the family's devices. */
@RunWith(RobolectricTestRunner.class)
public class SceneLinkageTest {

    @Before
    public void cloud() {
        CloudServer.start();
        SimPassthrough.reset();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Start.Screens s, String id) {
        return String.valueOf(((TextView) s.find(s.root(), id)).getText());
    }

    static NumberPicker picker(View v) {
        // Depth-first search that returns the first NumberPicker under v, or null when none
        // exists; tests pass the root to reach a delay dialog's picker.
        if (v instanceof NumberPicker) return (NumberPicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NumberPicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    static Object plug(String itf) {
        // Builds a status query for one interface, sends it to SP and extracts that interface's
        // value; assertEquals(1, plug("pwr")) passes only when the value is an Integer 1.
        return BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.getDevStatus(itf)).getData(), itf);
    }

    /** The camera's answer: a photo where the app asked it to be written. */
    static void photoTaken(Start.Screens s) throws Exception {
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // Writes a 320 by 240 PNG as temp.png in CACHE_PATH, the file the app reads after the
        // camera returns.
        try (FileOutputStream out = new FileOutputStream(new File(BLStorageUtils.CACHE_PATH, "temp.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries RESULT_OK with null data, so the app reads the photo from the file
        // instead of the intent.
        shadowOf(s.top()).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        s.settle(0);
    }

    @Test
    public void sceneMadeWithIconAndDelayedStepIsSavedAndRuns() throws Exception {
        Start.Screens s = SensorSceneTest.homeWith(SP);
        // The plug is switched off first so the scene's run turning it on is observable at the
        // end.
        BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.setDevStatus("pwr", 0));
        assertTrue(s.tap("btn_add_type"));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_scene_add)));
        s.settle(0);
        assertTrue(s.tap("name_layout"));
        s.settle(0);
        s.type("nick_name_text", "Evening");
        assertTrue(s.tap("title_right_button"));
        s.settle(0);
        assertTrue(s.tap("icon_layout"));
        assertTrue(s.tap(str(R.string.str_common_take_photo)));
        s.settle(0);
        photoTaken(s);
        assertTrue(s.tap("btn_save")); // the crop
        s.settle(0);
        assertTrue(s.tap("btn_add_command"));
        s.settle(500);
        assertTrue(s.tap("SP mini"));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_common_save))); // power on
        s.settle(0);
        assertTrue(s.tap("delay_btn"));
        // Picker value 4 gives the "2.0s" label, which the cloud stores as a 2000 ms delay.
        picker(s.root()).setValue(4);
        assertTrue(s.tap(str(android.R.string.ok)));
        s.settle(0);
        assertEquals("2.0s", text(s, "delay_btn"));
        assertTrue(s.tap(str(R.string.str_common_save)));
        // Saving uploads the icon and the scene; 1.5 s lets both finish before the cloud is read.
        s.settle(1500);

        assertTrue(s.top() instanceof HomePageActivity); // on its scene page
        com.alibaba.fastjson.JSONArray modules = CloudServer.start().getData()
                .getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId()).getJSONArray("moduleinfo");
        // The new scene is the last module in the family's moduleinfo.
        JSONObject scene = modules.getJSONObject(modules.size() - 1);
        assertEquals("Evening", scene.getString("name"));
        assertEquals(5, scene.getIntValue("moduletype"));
        // The cropped photo was uploaded, so the icon is a cloud picture path rather than a local
        // file.
        assertTrue(scene.getString("icon"), scene.getString("icon").contains("/appfront/v1/pic/"));
        JSONObject step = JSONObject.parseObject(scene.getJSONArray("moduledev").getJSONObject(0).getString("content"));
        assertEquals(2000, step.getIntValue("delay"));

        assertTrue(s.tap("Evening"));
        // Three seconds cover the 2 s step delay before the run result and plug state are read.
        s.settle(3000);
        assertEquals("Done", text(s, "run_result"));
        assertEquals(1, plug("pwr"));
    }

    @Test
    public void sceneWithoutStepsIsNotSaved() throws Exception {
        Start.Screens s = SensorSceneTest.homeWith(SP);
        assertTrue(s.tap("btn_add_type"));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_scene_add)));
        s.settle(0);
        assertTrue(s.tap("name_layout"));
        s.settle(0);
        s.type("nick_name_text", "Evening");
        assertTrue(s.tap("title_right_button"));
        s.settle(0);
        // Saving with a name but no commands keeps the edit screen open and shows the
        // choose-devices toast.
        assertTrue(s.tap(str(R.string.str_common_save)));
        s.settle(500);
        assertTrue(s.top() instanceof SceneEditActivity);
        assertEquals(str(R.string.str_home_scene_choose_devices), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId())
                .getJSONArray("moduleinfo").size()); // the family's control centre only
    }

    @Test
    public void linkageAddedListedEditedAndDeleted() throws Exception {
        Start.Screens s = SensorSceneTest.homeWith(SP, SensorSceneTest.RM); // linkage needs a hub that sends IR/RF
        // The scene is written straight into the local database so the linkage can pick it as its
        // action without the scene flow.
        BLModuleInfo scene = new BLModuleInfo(); // a scene of the family, as saving one leaves it
        scene.setModuleId("scene-1");
        scene.setFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
        scene.setName("Evening");
        scene.setType(5);
        new BLModuleInfoDao(((HomePageActivity) s.top()).getHelper()).createOrUpdate(scene);
        assertTrue(s.tap("scene_layout"));
        s.settle(0);
        assertTrue(s.tap("btn_link"));
        s.settle(500);
        assertTrue(s.tap(str(R.string.str_addlinkage)));
        s.settle(0);
        assertTrue(s.tap("bt_addevent"));
        s.settle(0);
        s.type("et_name", "Plug on at night");
        assertTrue(s.tap("bt_addevent"));
        s.settle(500);
        assertTrue(s.tap("SP mini"));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_common_save))); // when the plug is on
        s.settle(0);
        assertTrue(s.tap("bt_addcondition"));
        assertTrue(s.tap(str(R.string.str_time)));
        s.settle(0);
        assertTrue(s.tap("title_right_button")); // a time period
        s.settle(0);
        ((TimePicker) s.find(s.root(), "form_time_view")).setCurrentHour(18);
        assertTrue(s.tap(str(R.string.str_common_save)));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_common_save)));
        s.settle(0);
        assertTrue(s.tap("bt_adddelay"));
        picker(s.root()).setValue(1); // 1 h
        assertTrue(s.tap(str(android.R.string.ok)));
        s.settle(0);
        // Picking the Evening scene makes it the linkage's action, stored as moduleid "scene-1".
        assertTrue(s.tap("Evening"));
        assertTrue(s.tap(str(R.string.str_common_save)));
        s.settle(1000);

        String family = HomePageActivity.mBlFamilyInfo.getFamilyId();
        JSONObject rule = CloudServer.start().getData().getLinkages(family).getJSONObject(0);
        // One hour from the delay picker is stored as 3600000 ms.
        assertEquals(3600000, rule.getIntValue("delay"));
        assertEquals("scene-1", rule.getJSONArray("moduleid").getString(0));
        JSONObject attr = JSONObject.parseObject(rule.getString("characteristicinfo"));
        assertEquals(SP, attr.getJSONArray("events").getJSONObject(0).getString("idev_did"));
        assertEquals("18:00:00-23:59:00", attr.getJSONObject("conditionsinfo").getJSONArray("datetime")
                .getJSONObject(0).getJSONArray("validperiod").getString(0));
        assertEquals("Plug on at night", text(s, "tv_name")); // listed

        // Opening the listed rule and saving a new name updates it; the cloud still holds exactly
        // one rule.
        assertTrue(s.tap("Plug on at night"));
        s.settle(0);
        s.type("et_name", "Plug on in the evening");
        assertTrue(s.tap(str(R.string.str_common_save)));
        s.settle(1000);
        assertEquals("Plug on in the evening", text(s, "tv_name"));
        assertEquals(1, CloudServer.start().getData().getLinkages(family).size());

        ListView list = (ListView) s.find(s.root(), "linkage_listview");
        // The row's long-click listener is called directly on row 0, then the confirm dialog
        // deletes the rule from the cloud and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(s.tap(str(R.string.str_common_sure)));
        s.settle(500);
        assertEquals(0, CloudServer.start().getData().getLinkages(family).size());
        assertEquals(null, s.find(s.root(), "Plug on in the evening"));
    }

    @Test
    public void devicePageHandsItsChosenCommandToTheScene() throws Exception {
        Start.Screens s = SensorSceneTest.homeWith(SensorSceneTest.CURTAIN);
        assertTrue(s.tap("btn_add_type"));
        s.settle(0);
        assertTrue(s.tap(str(R.string.str_scene_add)));
        s.settle(0);
        assertTrue(s.tap("btn_add_command"));
        s.settle(500);
        assertTrue(s.tap("Curtain motor"));
        s.settle(500);
        // Choosing a device with a command page opens that page in a web view instead of a native
        // picker.
        assertTrue(s.top() instanceof DNAH5Activity); // the device's downloaded command page
        WebView page = (WebView) ((ViewGroup) s.top().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page.getUrl(), page.getUrl().endsWith("/0000000000000000000000006c4f0000/params.html?type=scene"));

        // Reflection reaches the activity's private mWebView, whose Cordova plugin manager holds
        // the BLIftttBridge plugin the page would call.
        java.lang.reflect.Field web = DNAH5Activity.class.getDeclaredField("mWebView");
        web.setAccessible(true);
        CordovaPlugin bridge = ((CordovaWebView) web.get(s.top())).getPluginManager().getPlugin("BLIftttBridge");
        // A command set as the page's script would pass it: name Open and one parameter value.
        String chosen = "{\"name\":\"Open\",\"cmds\":[{\"params\":[\"curtain_work\"],\"vals\":[1]}]}";
        // execute is called with a null callback context, and it must return true for the handled
        // action.
        assertTrue(bridge.execute("saveSceneCmds", new JSONArray().put(chosen), null)); // as the page's script calls it
        s.settle(500);
        assertTrue(s.top() instanceof SceneEditActivity);
        // The scene lists the command as the device name followed directly by the command name,
        // "Curtain motor" plus "Open".
        assertEquals("Curtain motorOpen", text(s, "cmd_name_view"));
    }
}
