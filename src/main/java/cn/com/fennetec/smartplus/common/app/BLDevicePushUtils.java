/*
 * Every method returns false without reading its arguments. So push state always reads as
 * disabled, and every set request reports failure.
 */
package cn.com.fennetec.smartplus.common.app;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

public class BLDevicePushUtils {

	/**
	 * 设置设备推送通知 
	 * @param deviceInfo 
	 * @param deviceFirmwareVesion
	 * @param pushEnable
	 * @return
	 */
	public boolean setDevicePushEnable(BLDeviceInfo deviceInfo,
			int deviceFirmwareVesion, boolean pushEnable) {
		return false;

	}

	private boolean setQQPush(BLDeviceInfo device, boolean pushEnable) {
		return false;
	}

	private boolean setJPush(BLDeviceInfo deviceInfo, boolean pushEnable) {
		return false;
	}

	public boolean getDevicePushEnable(BLDeviceInfo deviceInfo, int deviceFirmwareVesion) {
		return false;
	}

	private boolean isJPushEnable(BLDeviceInfo deviceInfo) {
		return false;
	}

	private boolean isQQPushEnable(BLDeviceInfo deviceInfo) {
		return false;
	}
	
}
