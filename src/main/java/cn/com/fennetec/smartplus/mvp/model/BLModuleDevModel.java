/*
 * Declares UI actions on devices and modules: handling a tap on a device, or on a module together
 * with its room and status, and opening the infrared module control screen.
 */
package cn.com.fennetec.smartplus.mvp.model;

import android.view.View;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;

public interface BLModuleDevModel {

	/***
	 * @description:点击设备
	 */
	void clickDevice(BLDeviceInfo devinfo);
    /***
	 * @description:点击模块
	 */
	void clickModule(View v, BLModuleInfo module, BLRoomInfo room, BLModuleStatusInfo status);

    /***
     * @description:打开红外模块控制页面
     */
    void toRmModuleActivity(BLModuleInfo module,OnQueryDeviceStateListener listener);

    /**
     * Passed to toRmModuleActivity; receives the standard control result from the device state
     * query.
     */
    interface OnQueryDeviceStateListener{
        void onPostExecute(BLStdControlResult result);
    }
}
