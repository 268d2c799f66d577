/*
 * Implementations choose what to do by the action name and read the JSON arguments; a
 * JSONException raised while reading them propagates to the caller of execute.
 */
package cn.com.fennetec.smartplus.plugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native plugin of the device pages (H5) shown in DNAH5Activity: the page calls an action with
 * its arguments, and the plugin answers through the callback. Returns false for an action it does
 * not handle.
 */
public interface BLPluginInterfacer {

    boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
