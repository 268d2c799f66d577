// Stand-in for the device SDK's control request, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.param.controller;

import cn.com.broadlink.sdk.data.controller.BLStdData;

/** A standard control request: act ("get"/"set") with params and their vals. */
public class BLStdControlParam extends BLStdData {
}
