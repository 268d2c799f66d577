// Stand-in for the device SDK's configuration map, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.param.controller;

import java.util.HashMap;

/** Named text settings such as CONTROLLER_LOCAL_TIMEOUT or CONTROLLER_SCRIPT_PATH. */
public class BLConfigParam extends HashMap<String, String> {
}
