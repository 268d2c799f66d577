/*
 * Callbacks around a device status query; endQuery receives the SDK result, which may be null.
 */
package cn.com.fennetec.smartplus.mvp.view;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**遥控类型的设备从APP查询设备状态的监听
 *
 */
public interface RMDevStatusListener {

    void startQuery();
    void endQuery(BLStdControlResult blStdControlResult);
}
