/*
 * Prepares a found device for adding. In the background it loads product info when none was given,
 * tries to pair the device up to five times, and downloads the device's UI script. On the UI
 * thread, a null result shows a network-error toast and false shows a download-failure toast.
 * Otherwise the device profile picks which configuration screen opens. When the profile's first
 * suid lists "tmrtsk", a separate thread also pushes the user's peak-time setting to the device.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleFennetecActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.sp.SPJoinUpActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.UserPeakTimeInfo;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

public class DeviceConfigTask extends AsyncTask<BLDNADevice, Void, Boolean> {

	private BLDNADevice mConfigDeviceInfo;
	private BaseActivity mContext;
	private ProductInfoResult.ProductDninfo mProductinfo;
	private EControlApplication mApplication;
	private BLProgressDialog blProgressDialog;
	private BLRoomInfo mRoomInfo;

	public DeviceConfigTask(BaseActivity context, BLRoomInfo roomInfo,
			ProductInfoResult.ProductDninfo productinfo) {
		this.mContext = context;
		this.mProductinfo = productinfo;
		this.mRoomInfo = roomInfo;
		mApplication = (EControlApplication) context.getApplication();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blProgressDialog = BLProgressDialog.createDialog(mContext, null);
		blProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(BLDNADevice... params) {
		// The result has three values: null means the product lookup failed and maps to the
		// network-error toast, false means there was no device, and otherwise it holds the outcome
		// of the script download.
		Boolean result = null;

		mConfigDeviceInfo = params[0];
		if (mConfigDeviceInfo != null) {
			// Product info passed to the constructor skips this cloud lookup.
			if (mProductinfo == null) {
				ProductAddPresenter mProductAddPresenter = ProductAddPresenter
						.getInstance(mApplication);
				ProductInfoResult productInfoResult = mProductAddPresenter
						.queryProducInfo(mConfigDeviceInfo.getPid());
				if (productInfoResult == null || !productInfoResult.isSuccess()
						|| productInfoResult.getProductinfo() == null) {
					return result;
				}
				mProductinfo = productInfoResult.getProductinfo();
			}

			// Up to five pair attempts, stopping at the first success, which stores the returned
			// id and key on the device. If all five fail, the loop simply ends and the script
			// download still runs.
			for (int count = 0; count < 5; count++) {
				BLPairResult pairResult = BLLet.Controller
						.pair(mConfigDeviceInfo);
				if (pairResult.succeed()) {
					mConfigDeviceInfo.setId(pairResult.getId());
					mConfigDeviceInfo.setKey(pairResult.getKey());
					break;
				}
			}

			// The task's result depends only on whether the UI script download succeeded, not on
			// pairing.
			result = mApplication.mBLSDKUtils
					.downLoadDevUiScriptSync(mConfigDeviceInfo.getPid());
		} else {
			// A null device yields false, which shows the download-failure toast.
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		blProgressDialog.dismiss();
		if (result == null) {
			BLCommonUtils.toastShow(mContext, R.string.err_network);
		} else if (!result) {
			BLCommonUtils.toastShow(mContext, R.string.downing_res_fail);
		} else {
			switchActivity(mConfigDeviceInfo);
		}
	}

	/**
	 * 根据不同的配置方式跳转activity
	 */
	private void switchActivity(BLDNADevice deviceInfo) {
		// If no profile is found for the pid, no screen opens and nothing is shown.
		BLDevProfileInfo profileInfo = BLProfileTools
				.queryProfileInfoByPid(deviceInfo.getPid());
		if (profileInfo != null) {
			// This assumes the profile has at least one suid; only the first one is checked for
			// "tmrtsk".
			if (((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList().contains("tmrtsk")) {
				new SavePeakTimeThread(deviceInfo).start();
			}

			// Order matters: the smart-plug category is tested first, then the gateway pid, and
			// every other device falls to the common screen.
			if (BLDevSrvConstans.isSPCategory(profileInfo.getSrvs())) {
				toSmartPlugConfigActivity();
			} else if (BLDevSrvConstans.isGetway(deviceInfo.getPid())) {
				toGetwayDevAddActivity();
			} else {
				toCommonConfigActivity();
			}
		}
	}

	/**
	 * 转到智能插座配置界面
	 */
	private void toSmartPlugConfigActivity() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		intent.putExtra("INTENT_MODEL", mProductinfo);
		intent.setClass(mContext, SPJoinUpActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * 转到通用的配置界面
	 */
	private void toCommonConfigActivity() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mProductinfo);
		intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		intent.putExtra("INTENT_VALUE", 1);
		// These three pids open AddModuleFennetecActivity, and every other pid opens the common
		// screen. INTENT_VALUE 1 marks the common flow.
		if (mProductinfo.getPid().equals("0000000000000000000000006d4f0000")
				|| mProductinfo.getPid().equals(
						"0000000000000000000000006c4f0000")
				|| mProductinfo.getPid().equals("000000000000000000000000684f0000")) {
			intent.setClass(mContext, AddModuleFennetecActivity.class);
		} else {
			intent.setClass(mContext, AddModuleCommActivity.class);
		}
		mContext.startActivity(intent);
	}

	/**
	 * 转到网关设备添加界面
	 */
	private void toGetwayDevAddActivity() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mProductinfo);
		intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		// INTENT_VALUE 2 marks the gateway flow. The same three pids as in the common flow choose
		// the screen.
		intent.putExtra("INTENT_VALUE", 2);
		if (mProductinfo.getPid().equals("0000000000000000000000006d4f0000")
				|| mProductinfo.getPid().equals(
						"0000000000000000000000006c4f0000")
				|| mProductinfo.getPid().equals("000000000000000000000000684f0000")) {
			intent.setClass(mContext, AddModuleFennetecActivity.class);
		} else {
			intent.setClass(mContext, AddModuleCommActivity.class);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Posts a toast to the UI thread, so it can be called from a background thread.
	 */
	private void showMessage(final String msg) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BLCommonUtils.toastShow(mContext, msg);
			}
		});
	}

	/**
	 * Sends a peak-time control command to a freshly configured device without blocking the UI.
	 */
	private class SavePeakTimeThread extends Thread {

		private BLDNADevice deviceInfo;
		private BLStdControlParam controlParam;

		public SavePeakTimeThread(BLDNADevice deviceInfo) {
			this.deviceInfo = deviceInfo;
			// The stored value is split on "-", so a value "X-Y" gives start X and end Y. The
			// value must contain a dash, or times[1] does not exist.
			UserPeakTimeInfo userPeakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
			// With no stored peak time, controlParam stays null and run does nothing.
			if (userPeakTimeInfo != null && !TextUtils.isEmpty(userPeakTimeInfo.getPvetime())) {
				String[] times = userPeakTimeInfo.getPvetime().split("-");
				controlParam = BLDevCtrDataUtils.setPeakTime(times[0], times[1]);
			}
		}

		@Override
		public void run() {
			super.run();
			if (controlParam != null) {
				// Up to three dnaControl attempts, stopping at the first success; a null response
				// counts as a failure.
				for (int i = 0; i < 3; i++) {
					BLStdControlResult response = BLLet.Controller
							.dnaControl(deviceInfo.getDid(), null, controlParam);
					if (response != null && response.succeed()) {
						break;
					}
				}
			}
		}
	}
}
