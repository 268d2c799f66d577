/*
 * Drives Wi-Fi provisioning of a product's device through the BroadLink SDK, in one of two modes.
 * In common mode a thread broadcasts the SSID and password while timers report progress and watch
 * for new devices. In AP mode an AsyncTask, run while the phone is on the device's hotspot, sends
 * the home network credentials; a later scan phase then looks for the device on the local network.
 * The inner workers write the outer isConfigging flag, and listener callbacks carry progress to
 * the UI thread. The AP scan can take over the UI timer that a successful AP task left paused.
 */
package cn.com.fennetec.smartplus.activity.product.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConfigExecutor {
	private final int CONFIG_NO = 0;
	private final int CONFIG_CO = 1;
	private final int CONFIG_AP = 2;
	/**
	 * Matched with contains() against the SSID of the current connection, so Android's quoted form
	 * of the SSID still matches.
	 */
	public static final String BROADLINK_SSID = "BroadlinkProv";
	private EControlApplication context;
	private WifiManager wifiManager;
	private DeviceConfigThread deviceConfigThread;
	private DeviceConfigAPScan deviceConfigAPScan;
	private ConfigListener configListener;
	private DeviceConfigAPTask deviceConfigAPTask;
	private ProductInfoResult.ProductDninfo productInfo;
	/**
	 * Static, so an SSID's security type found in one AP run is reused by later executors in the
	 * same process.
	 */
	private static HashMap<String, Integer> ssidPwdTypeMap = new HashMap<String, Integer>();
	private String ssidStr;
	/**
	 * Volatile because timer threads, the AsyncTask and the UI thread all read or write it.
	 */
	private volatile boolean isConfigging;
	// 0/1/2 : 空配置/co配置/ap配置
	private volatile int configType;
	private String ssidPwd;


	public ConfigExecutor(EControlApplication context, ProductInfoResult.ProductDninfo productInfo, String ssidStr, String ssidPwd, ConfigListener configListener) {
		super();
		this.context = context;
		this.productInfo = productInfo;
		this.ssidStr = ssidStr;
		this.ssidPwd = ssidPwd == null ? "" : ssidPwd;
		this.configListener = configListener;
		configType = CONFIG_NO;
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isConfigging() {
		return isConfigging;
	}

	public int getConfigType() {
		return configType;
	}

	/**
	 * Tears down every worker and drops its reference, so each start method begins from a fresh
	 * worker. A Thread object cannot be started twice.
	 */
	public void stopConfig() {
		isConfigging = false;
		configType = CONFIG_NO;
		if (deviceConfigThread != null) {
			deviceConfigThread.stopConfig(true);
			deviceConfigThread = null;
		}
		if (deviceConfigAPTask != null) {
			// A task still at work must not report its link, nor clear the state of a later run.
			deviceConfigAPTask.cancel(true);
			deviceConfigAPTask.stopConfig(true);
			deviceConfigAPTask = null;
		}
		if (deviceConfigAPScan != null) {
			deviceConfigAPScan.stopConfig(true);
			deviceConfigAPScan = null;
		}
	}

	/**
	 * Any earlier worker is stopped first, and the credentials are saved before broadcasting
	 * begins. The result is false while a run is active, or when the new thread refuses to start.
	 */
	public boolean startConfigCommon() {
		if (!isConfigging) {
			stopConfig();
			saveSSID(context, ssidStr, ssidPwd);
			if (deviceConfigThread == null) {
				configType = CONFIG_CO;
				deviceConfigThread = new DeviceConfigThread(context, productInfo, ssidStr, ssidPwd, configListener);
			}
			return deviceConfigThread.startConfig();
		}
		return false;
	}

	/**
	 * Starts only when a network check passes and the phone is joined to the device's hotspot;
	 * otherwise it returns false and leaves configType at CONFIG_NO.
	 */
	public boolean startConfigAPTask() {
		if (!isConfigging) {
			stopConfig();
			if (BLCommonUtils.checkNetwork(context) && wifiManager.getConnectionInfo().getSSID().contains(BROADLINK_SSID)) {
				configType = CONFIG_AP;
				deviceConfigAPTask = new DeviceConfigAPTask(context, ssidStr, ssidPwd, configListener);
				deviceConfigAPTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the other starts, this does not call stopConfig. That keeps deviceConfigAPTask, so
	 * the scan can reuse its paused progress timer.
	 */
	public boolean startConfigAPScan() {
		if (!isConfigging) {
			configType = CONFIG_AP;
			deviceConfigAPScan = new DeviceConfigAPScan(context, productInfo, deviceConfigAPTask, configListener);
			deviceConfigAPScan.startConfig();
			return true;
		}
		return false;
	}

	/**
	 * Common mode: run() blocks in the SDK's deviceConfig until it returns or is cancelled. The
	 * timers started in startConfig report progress and new devices meanwhile.
	 */
	private class DeviceConfigThread extends Thread implements DoConfigInterf {
		private final int CONFIG_TIME_TIMEOUT = 70 * 1000;
		private EControlApplication application;
		private ProductInfoResult.ProductDninfo productInfo;
		private BLDeviceConfigParam configParam;
		private volatile ConfigListener configProgressListener;
		private volatile Timer refrushUITimer, scanNewDeviceTimer;
		private String ssidStr, ssidPwd;

		public DeviceConfigThread(EControlApplication application, ProductInfoResult.ProductDninfo productInfo, String ssidStr, String ssidPwd, ConfigListener configProgressListener) {
			super();
			// The current network's gateway is passed to the SDK with the credentials.
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
			this.application = application;
			this.productInfo = productInfo;
			this.ssidStr = ssidStr;
			this.ssidPwd = ssidPwd == null ? "" : ssidPwd;
			this.configProgressListener = configProgressListener;
			configParam = new BLDeviceConfigParam();
			configParam.setSsid(ssidStr);
			configParam.setPassword(ssidPwd);
			configParam.setGatewayaddr(gateway);

			BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(productInfo.getPid());
			if (devProfileInfo != null) {
				// bit 2 of the wifi config type selects config protocol version 3
				int wificonfigType = devProfileInfo.getWificonfigtype();
				// Bit 2 decides the version. For example, type 4 (binary 100) gives 1, so version
				// 3; type 3 gives 0, so version 2. With no profile, no version is set.
				wificonfigType = (wificonfigType >> 2) & 0x01;
				configParam.setVersion(wificonfigType == 1 ? 3 : 2);
			}
		}

		public void run() {
			BLLet.Controller.deviceConfig(configParam);
			BLLog.i("dev config progress ", "配置结束");
		}

		public boolean startConfig() {
			// Nothing is started on this path, and isConfigging stays false.
			if (productInfo == null || ssidStr == null) {
				return false;
			}
			isConfigging = true;
			if (scanNewDeviceTimer == null) {
				scanNewDeviceTimer = new Timer();
				// The first scan runs after 3 s. The scanner gets this worker so it can cancel the
				// broadcast and stop the timers.
				scanNewDeviceTimer.schedule(new DeviceScanner(application, productInfo, 3000, CONFIG_TIME_TIMEOUT, configProgressListener, this, false), 3000, 3000);
			}
			if (refrushUITimer == null) {
				refrushUITimer = new Timer();
				refrushUITimer.schedule(new UIRefrusher(500, CONFIG_TIME_TIMEOUT, configProgressListener), 0, 500);
			}
			BLLog.i("dev config progress ", "配置开始");
			start();
			return true;
		}

		public void stopConfig(boolean isStopAll) {
			// The SDK broadcast is cancelled even when isStopAll is false. The scanner relies on
			// this in its final 20 seconds while progress timers keep running.
			BLLet.Controller.deviceConfigCancel();
			if (isStopAll) {
				isConfigging = false;
				BLLog.i("dev config progress ", "配置取消");
				if (refrushUITimer != null) {
					refrushUITimer.cancel();
					refrushUITimer = null;
				}
				if (scanNewDeviceTimer != null) {
					scanNewDeviceTimer.cancel();
					scanNewDeviceTimer = null;
				}
			}
		}
	}

	/**
	 * AP scan phase: no SDK call, only the progress and device-scan timers, with the shared device
	 * baseline reused (useCacheList true).
	 */
	private class DeviceConfigAPScan implements DoConfigInterf {
		private final int CONFIG_TIME_TIMEOUT_SCAN = 70 * 1000;
		private EControlApplication application;
		private ProductInfoResult.ProductDninfo productInfo;
		private volatile ConfigListener configProgressListener;
		private volatile Timer refrushUITimer, scanNewDeviceTimer;
		private volatile UIRefrusher refrushUITimerTask;

		public DeviceConfigAPScan(EControlApplication application, ProductInfoResult.ProductDninfo productInfo, DeviceConfigAPTask deviceConfigAPTask, ConfigListener configProgressListener) {
			super();
			this.application = application;
			this.productInfo = productInfo;
			// On success the AP task only paused its timer, so it is adopted here and resumed with
			// goon() rather than replaced.
			if (deviceConfigAPTask != null) {
				refrushUITimer = deviceConfigAPTask.getRefrushUITimer();
				refrushUITimerTask = deviceConfigAPTask.getRefrushUITimerTask();
			}
			this.configProgressListener = configProgressListener;
		}

		public void startConfig() {
			isConfigging = true;
			if (refrushUITimer == null) {
				refrushUITimer = new Timer();
				refrushUITimer.schedule(new UIRefrusher(500, CONFIG_TIME_TIMEOUT_SCAN, configProgressListener), 0, 500);
			} else {
				// refrushUITimerTask is non-null whenever the adopted timer is, because both are
				// set and cleared together in DeviceConfigAPTask.
				refrushUITimerTask.goon();
			}
			if (scanNewDeviceTimer == null) {
				scanNewDeviceTimer = new Timer();
				scanNewDeviceTimer.schedule(new DeviceScanner(application, productInfo, 3000, CONFIG_TIME_TIMEOUT_SCAN, configProgressListener, this, true), 3000, 3000);
			}
		}

		public void stopConfig(boolean isStopAll) {
			if (isStopAll) {
				isConfigging = false;
				if (refrushUITimer != null) {
					refrushUITimer.cancel();
					refrushUITimer = null;
				}
				if (scanNewDeviceTimer != null) {
					scanNewDeviceTimer.cancel();
					scanNewDeviceTimer = null;
				}
				BLLog.i("dev config progress ", "配置取消");
			}
		}
	}

	/**
	 * AP mode: the progress timer starts on the UI thread in onPreExecute, and the SDK calls run
	 * in doInBackground. onPostExecute reports the link result and either pauses or cancels the
	 * timer.
	 */
	private class DeviceConfigAPTask extends AsyncTask<Void, Void, BLBaseResult> implements DoConfigInterf {
		private final int CONFIG_TIME_TIMEOUT_UI = 100 * 1000;
		private String ssidStr, ssidPwd;
		private volatile Timer refrushUITimer;
		private volatile UIRefrusher refrushUITimerTask;
		private volatile ConfigListener configProgressListener;
		private EControlApplication application;

		public DeviceConfigAPTask(EControlApplication application, String ssidStr, String ssidPwd, ConfigListener configProgressListener) {
			super();
			this.application = application;
			this.ssidStr = ssidStr;
			this.ssidPwd = ssidPwd == null ? "" : ssidPwd;
			this.configProgressListener = configProgressListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isConfigging = true;
			if (refrushUITimer == null) {
				// 100 s total, since this bar covers the AP link and then the scan phase that
				// resumes it.
				refrushUITimerTask = new UIRefrusher(500, CONFIG_TIME_TIMEOUT_UI, configProgressListener);
				refrushUITimer = new Timer();
				refrushUITimer.schedule(refrushUITimerTask, 0, 500);
			}
		}

		@Override
		protected BLBaseResult doInBackground(Void... params) {
			BLBaseResult apConfigResult = null;
			// All three AP-list scans run even after a match; a later match overwrites the stored
			// type.
			for (int i = 0; i < 3; i++) {
				BLGetAPListResult blGetAPListResult = BLLet.Controller.deviceAPList(8000);
				if (blGetAPListResult != null && blGetAPListResult.succeed() && blGetAPListResult.getList() != null) {
					for (BLAPInfo blapInfo : blGetAPListResult.getList()) {
						if (blapInfo.getSsid().equals(ssidStr)) {
							BLLog.i("dev config wifipwdtype:", ssidStr + "-" + String.valueOf(blapInfo.getType()));
							ssidPwdTypeMap.put(ssidStr, blapInfo.getType());
							break;
						}
					}
				}
			}
			if (ssidPwdTypeMap.get(ssidStr) == null) {
				// 遍历结果，直到一个最可能的成功为止
				for (int i = 5; i >= 0; i--) {
					// The security type is unknown, so types 5 down to 0 are tried, stopping at
					// the first success. That is at most 6 × 5 = 30 SDK calls.
					apConfigResult = apConfig(ssidStr, ssidPwd, i);
					if (apConfigResult != null && apConfigResult.succeed()) {
						break;
					}
				}
			} else {
				apConfigResult = apConfig(ssidStr, ssidPwd, ssidPwdTypeMap.get(ssidStr));
			}
			return apConfigResult;
		}

		/**
		 * Retries one type up to five times and returns null when none succeeds.
		 */
		private BLBaseResult apConfig(String ssid, String pwd, int type) {
			for (int i = 0; i < 5; i++) {
				BLBaseResult result = BLLet.Controller.deviceAPConfig(ssid, pwd, type, null);
				if (result.succeed()) {
					return result;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			boolean isSuccess = false;
			if (result != null) {
				BLLog.i("dev config aplinked:", result.getMsg() + "-" + result.getStatus());
			}
			if (result != null && result.succeed()) {
				isSuccess = true;
			}
			if (isSuccess) {
				// On success the timer is only paused, so a following AP scan can continue the
				// same progress. On failure it is cancelled and cleared.
				stopConfig(false);
				if (configProgressListener != null) {
					configProgressListener.onConfigAPLinked(true);
				}
			} else {
				stopConfig(true);
				if (configProgressListener != null) {
					configProgressListener.onConfigAPLinked(false);
				}
			}
		}

		public void stopConfig(boolean isStopAll) {
			// Cleared in both cases, so a following startConfigAPScan passes its isConfigging
			// check.
			isConfigging = false;
			if (isStopAll) {
				if (refrushUITimer != null) {
					refrushUITimer.cancel();
					refrushUITimer = null;
					refrushUITimerTask = null;
				}
			} else {
				if (refrushUITimerTask != null) {
					refrushUITimerTask.pause();
				}
			}
		}

		public Timer getRefrushUITimer() {
			return refrushUITimer;
		}

		public UIRefrusher getRefrushUITimerTask() {
			return refrushUITimerTask;
		}
	}

	/**
	 * Time-based fake progress: each tick adds the delay to the elapsed time, with no link to the
	 * SDK's real state.
	 */
	private static class UIRefrusher extends TimerTask {
		private volatile ConfigListener configProgressListener;
		private volatile long refrushTimeDelay = 0, refrushTimeTotal = 0, refrushTimeUse = 0;
		private long debugStringKey;
		private volatile boolean pauseFlag;

		public UIRefrusher(int delayTime, int totalTime, ConfigListener configProgressListener) {
			super();
			refrushTimeDelay = delayTime;
			refrushTimeTotal = totalTime;
			refrushTimeUse = 0;
			this.configProgressListener = configProgressListener;
			debugStringKey = System.currentTimeMillis();
			pauseFlag = false;
		}

		@Override
		public void run() {
			if (!pauseFlag) {
				refrushTimeUse += refrushTimeDelay;
				// Integer percentage. With 500 ms ticks over 70000 ms, tick 10 gives 5000 × 100 /
				// 70000 = 7, and tick 138 first reaches 98.
				int refrushProgress = (int) (refrushTimeUse * 100 / refrushTimeTotal);
				if (configProgressListener != null) {
					// progress is capped at 98 until the scanner reports completion
					BLLog.i("dev config refrusher " + debugStringKey + ":", "" + (refrushProgress >= 98 ? 98 : refrushProgress));
					configProgressListener.dispatchChanged(refrushProgress < 98 ? refrushProgress : 98, null);
				}
			}
		}

		/**
		 * Pausing freezes refrushTimeUse, so after goon() progress resumes from the same value.
		 */
		public void pause() {
			pauseFlag = true;
		}

		public void goon() {
			pauseFlag = false;
		}
	}

	/**
	 * Every 3 s, compares the local Wi-Fi device list against a baseline taken at construction and
	 * collects matching new devices. It reports them with progress 100 and stops the worker that
	 * owns it.
	 */
	private static class DeviceScanner extends TimerTask {
		/**
		 * Shared baseline across scanners: common mode always refreshes it, and AP scan mode
		 * reuses it when it is non-empty.
		 */
		private static volatile ArrayList<BLDNADevice> DEVICE_CACHE_LIST = new ArrayList<BLDNADevice>();
		private volatile ArrayList<BLDNADevice> deviceSucessList = new ArrayList<BLDNADevice>(), deviceCacheList = new ArrayList<BLDNADevice>();
		private volatile ConfigListener configProgressListener;
		private volatile DoConfigInterf configTasker;
		private EControlApplication application;
		private ProductInfoResult.ProductDninfo productInfo;
		private volatile long configTimeDelay = 0, configTimeTotal = 0, configTimeStart = 0, configTimeStop = 0, configTimeUse = 0;

		public DeviceScanner(EControlApplication application, ProductInfoResult.ProductDninfo productInfo, long configTimeDelay, long configTimeTotal, ConfigListener configProgressListener,
				DoConfigInterf configTasker, boolean useCacheList) {
			super();
			this.application = application;
			this.productInfo = productInfo;
			this.configTimeDelay = configTimeDelay;
			this.configTimeTotal = configTimeTotal;
			this.configProgressListener = configProgressListener;
			this.configTasker = configTasker;
			configTimeStart = System.currentTimeMillis();
			configTimeUse = 0;
			deviceSucessList.clear();
			if (useCacheList && DEVICE_CACHE_LIST != null && DEVICE_CACHE_LIST.size() > 0) {
				deviceCacheList.clear();
				deviceCacheList.addAll(DEVICE_CACHE_LIST);
			} else {
				deviceCacheList.clear();
				deviceCacheList.addAll(application.mBLDeviceManager.getLoaclWifiDeviceList());
				DEVICE_CACHE_LIST.clear();
				DEVICE_CACHE_LIST.addAll(application.mBLDeviceManager.getLoaclWifiDeviceList());
			}
		}

		@Override
		public void run() {
			// Time is counted in ticks, not wall clock. With a 3000 ms delay and 70000 ms total,
			// the reporting window opens on tick 17 (51000 ms) and the run ends by tick 24 (72000
			// ms).
			configTimeUse += configTimeDelay;
			List<BLDNADevice> localDeviceList = application.mBLDeviceManager.getLoaclWifiDeviceList();
			for (int i = 0; i < localDeviceList.size(); i++) {
				BLDNADevice deviceInfo = localDeviceList.get(i);
				if (checkIsNewDevice(deviceInfo)) {
					deviceSucessList.add(deviceInfo);
				}
			}
			// results are only reported during the last 20 seconds of the config time
			if (configTimeUse > configTimeTotal - 20000) {
				configTasker.stopConfig(false);
				BLLog.i("dev config progress ", "搜索整理中...");
				// Reports early once any new device is found in the window, or with whatever was
				// found (possibly empty) once the total is reached. The listener receives this
				// scanner's own list instance.
				if (configTimeUse >= configTimeTotal || (configTimeUse <= configTimeTotal && (!deviceSucessList.isEmpty()))) {
					// This cancels the timer that runs this very task, so no further ticks follow.
					configTasker.stopConfig(true);
					if (configProgressListener != null) {
						configProgressListener.dispatchChanged(100, deviceSucessList);
					}
				}
			} else {
				BLLog.i("dev config progress ", "搜索设备中...");
			}
		}

		private boolean checkIsNewDevice(BLDNADevice deviceInfo) {
			for (BLDNADevice sucDeviceInfo : deviceSucessList) {
				if (sucDeviceInfo.getDid().equals(deviceInfo.getDid())) {
					return false;
				}
			}
			// A device flagged as newly configured with the same pid counts as new even when it is
			// in the baseline.
			if (deviceInfo.isNewconfig() && productInfo.getPid().equals(deviceInfo.getPid())) {
				return true;
			}
			// Otherwise any device already present when scanning began is excluded.
			for (BLDNADevice cacheDeviceInfo : deviceCacheList) {
				if (deviceInfo.getDid().equals(cacheDeviceInfo.getDid())) {
					return false;
				}
			}
			// some products are also accepted when the device reports a related pid
			if(productInfo.getPid().equals(deviceInfo.getPid())||(productInfo.getPid().equals("00000000000000000000000028270000")&&"00000000000000000000000020270000".equals(deviceInfo.getPid()))
							|| ((productInfo.getPid().equals("00000000000000000000000087270000"))
									&&("0000000000000000000000002a270000".equals(deviceInfo.getPid())
											||"0000000000000000000000009d270000".equals(deviceInfo.getPid())
											||"00000000000000000000000012270000".equals(deviceInfo.getPid())))
							||(productInfo.getPid().equals("00000000000000000000000083270000")
									&&"00000000000000000000000012270000".equals(deviceInfo.getPid())))
				return true;
			return false;
		}
	}

	/**
	 * Stored under the SSID as key with the password as value, in a private preferences file;
	 * apply() writes asynchronously.
	 */
	private void saveSSID(Context context, String ssid, String pwd) {
		SharedPreferences sharedRef = context.getSharedPreferences("SHARED_PRE_WIFI_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedRef.edit();
		edit.putString(ssid, pwd);
		edit.apply();
	}

	public abstract static class ConfigListener {
		private Activity activity;

		public ConfigListener(Activity activity) {
			super();
			this.activity = activity;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		// progress: 0-100, deviceList: new smartlink device list.
		public abstract void onConfigChanged(int progress, ArrayList<BLDNADevice> deviceList);

		public abstract void onConfigAPLinked(boolean isSuccess);

		/**
		 * Updates are dropped while no activity is set or it is finishing. setActivity can rebind
		 * the listener to a new activity.
		 */
		public void dispatchChanged(final int progress, final ArrayList<BLDNADevice> deviceList) {
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onConfigChanged(progress, deviceList);
					}
				});
			}
		}
	}

	/**
	 * Lets DeviceScanner stop whichever worker created it: false ends only the SDK part, and true
	 * also cancels timers and clears isConfigging.
	 */
	private interface DoConfigInterf {
		void stopConfig(boolean isStopAll);
	}
}
