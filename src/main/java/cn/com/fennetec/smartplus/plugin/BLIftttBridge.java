/*
 * Cordova plugin that lets the page hand a set of scene commands back to native code. On
 * "saveSceneCmds" it parses the first argument as JSON. It then opens the command transfer screen
 * with the commands, the name, and the hosting page's device, module and class name, and finishes
 * the hosting activity.
 */
package cn.com.fennetec.smartplus.plugin;

import android.content.Intent;

import cn.com.fennetec.smartplus.activity.DNAH5Activity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *ifttt 跳转过来的桥
 **/
public class BLIftttBridge extends CordovaPlugin implements BLPluginInterfacer {



    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A null action is reported as not handled.
        if(action==null){
            return false;
        }
        switch (action){
            case "saveSceneCmds":
                saveIftttCmds(args.getString(0));
                break;
        }
        return true;
    }

    private void saveIftttCmds(String str) throws JSONException {
        JSONObject jsonObject=new JSONObject(str);
        JSONArray cmds=jsonObject.optJSONArray("cmds");
        String name=jsonObject.optString("name");
        DNAH5Activity h5Activity=(DNAH5Activity)this.cordova.getActivity();
        Intent transIntent = new Intent();
        transIntent.putExtra("INTENT_DATA", cmds.toString());
        transIntent.putExtra("INTENT_NAME", name);
        transIntent.putExtra("INTENT_DEVICE", h5Activity.mBlDeviceInfo);
        transIntent.putExtra("INTENT_MODEL", h5Activity.mModuleInfo);
        transIntent.putExtra("INTENT_ACTION",h5Activity.mClassName);
        transIntent.setClass(h5Activity,DevCmdsTransferStationActivity.class);
        // CLEAR_TOP closes any activities above an existing instance of the transfer screen, and
        // finishing the H5 page afterwards removes it from the back stack.
        transIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        h5Activity.startActivity(transIntent);
        h5Activity.finish();
    }



}
