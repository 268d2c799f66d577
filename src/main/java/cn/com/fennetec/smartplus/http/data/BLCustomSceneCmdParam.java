package cn.com.fennetec.smartplus.http.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;

/**
 * One device command of a custom scene step: the interface names and values to send.
 */
public class BLCustomSceneCmdParam<T> extends BLStdData {
}
