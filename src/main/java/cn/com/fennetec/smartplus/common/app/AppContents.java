/*
 * Holds process-wide static user info, settings and a byte array. init must run before the
 * getters, which return null until then.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;

/**
 * Desc : 应用程序内存数据
 */
public class AppContents {
	
	private static BLUserInfoUint mUserInfo;
	
	private static BLSettingUitls mSettingInfo;
	
	private static byte[] mBroadlink;
	
	public static void init(Context context) {
		setUserInfo(new BLUserInfoUint(context));
		
		setSettingInfo(new BLSettingUitls(context));
		
		// String.getBytes() uses the platform default charset. getBL returns this same array, so a
		// caller that changes it changes what every later caller sees.
		setBL("BroadLink".getBytes());
		
	}

	public static BLUserInfoUint getUserInfo() {
		return mUserInfo;
	}

	public static void setUserInfo(BLUserInfoUint userInfo) {
		AppContents.mUserInfo = userInfo;
	}

	public static BLSettingUitls getSettingInfo() {
		return mSettingInfo;
	}

	public static void setSettingInfo(BLSettingUitls settingInfo) {
		AppContents.mSettingInfo = settingInfo;
	}

	public static byte[] getBL() {
		return mBroadlink;
	}

	public static void setBL(byte[] bL) {
		mBroadlink = bL;
	}
	
	
}
