/*
 * Sends stored remote-control codes to a device by its did, on a background executor, one code at
 * a time and at most one send at a time. A single shared instance keeps static state: the context,
 * the vibrator, a busy flag and two display flags that getInstance resets. Each send task sets the
 * busy flag, optionally vibrates and shows a progress dialog before running, sends through
 * sendIrCode, then clears the flag, stops the vibrator, closes the dialog and may toast an error.
 * Both execute overloads are ignored while a send is running.
 */
package cn.com.fennetec.smartplus.common.rm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import java.util.List;

public class RmSendIrCodeUtils {

	/**
	 * Overwritten by every getInstance call, so a task already running uses the newest caller's
	 * context for its dialog and toasts.
	 */
	private static Context mContext;

	private static RmSendIrCodeUtils mInstance;

	private static Vibrator mVibrator;

	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread. executeOnExecutor
	 * runs onPreExecute before returning, so a second execute right after the first already sees
	 * true.
	 */
	private static boolean mInSendCode = false;

	private static boolean mShowErrMsg = true;

	private static boolean mShowProgressDialog = false;

	private RmSendIrCodeUtils(Context context) {
		mContext = context;
		initVibrator();
	}

	/**
	 * Each call resets both flags to their defaults: errors shown, no progress dialog. Callers
	 * must enable or disable them after getInstance and before execute. The context is replaced
	 * on every call.
	 */
	public static RmSendIrCodeUtils getInstance(Context context) {
		mShowErrMsg = true;
		mShowProgressDialog = false;
		if (mInstance == null) {
			mInstance = new RmSendIrCodeUtils(context);
		}
		mContext = context;
		return mInstance;
	}

	private void initVibrator() {
		mVibrator = (Vibrator) mContext.getSystemService("vibrator");
	}

	public void enableShowErrMsg(boolean showErrMsg) {
		mShowErrMsg = showErrMsg;
	}

	public void enableShowProgressDialog(boolean showProgressDialog) {
		mShowProgressDialog = showProgressDialog;
	}

	/**
	 * A null list is ignored. An empty list sends nothing, and its null result leads to the
	 * network-error toast when errors are shown.
	 */
	public void execute(String did, List<BLRmButtonCodeInfo> codeList) {
		if (!mInSendCode) {
			if (codeList != null) {
				new RmSendIRCodeTask(did).executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR, codeList);
			}
		}
	}

	public void execute(String did, String codeStr) {
		if (!mInSendCode) {
			if (codeStr != null) {
				new RmSendStrIRCodeTask(did).executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR, codeStr);
			}
		}
	}

	public boolean inSendCode() {
		return mInSendCode;
	}

	private class RmSendIRCodeTask extends
			AsyncTask<List<BLRmButtonCodeInfo>, Void, BLStdControlResult> {

		private String did;
		private BLProgressDialog progressDialog;

		public RmSendIRCodeTask(String did) {
			this.did = did;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mInSendCode = true;
			// Vibrates for 50 ms when the user setting is on. The vibrator is fetched again from
			// the current context if it was never obtained.
			if (AppContents.getSettingInfo().rmIsVibrate()) {
				if (mVibrator == null) {
					initVibrator();
				}
				mVibrator.vibrate(50);
			}

			if (mShowProgressDialog) {
				progressDialog = BLProgressDialog.createDialog(mContext, null);
				progressDialog.show();
			}
		}

		@Override
		protected BLStdControlResult doInBackground(
				List<BLRmButtonCodeInfo>... params) {

			BLStdControlResult response = null;
			// The first code waits its own delay, even zero (a negative one waits none). Later
			// codes wait their delay, or 200 ms when the delay is zero or negative. For example,
			// delays [0, 0, 300] give sleeps of 0, 200 and 300 ms.
			for (int i = 0; i < params[0].size(); i++) {
				BLRmButtonCodeInfo codeInfo = params[0].get(i);
				try {
					Thread.sleep(Math.max(0, i == 0
							|| codeInfo.getDelay() > 0 ? codeInfo.getDelay()
									: 200));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only the last code's result is kept, so an earlier failure is not reported if
				// the final code succeeds.
				response = sendIrCode(did, codeInfo.getCode());
			}
			return response;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			mInSendCode = false;
			if (mVibrator != null) {
				mVibrator.cancel();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// mShowErrMsg is read here, at finish time, not when the task started.
			showErrMsg(result);
		}
	}

	private class RmSendStrIRCodeTask extends
			AsyncTask<String, Void, BLStdControlResult> {

		private String did;
		private BLProgressDialog progressDialog;

		public RmSendStrIRCodeTask(String did) {
			this.did = did;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mInSendCode = true;

			if (mShowProgressDialog) {
				progressDialog = BLProgressDialog.createDialog(mContext, 0);
				progressDialog.show();
			}

			if (AppContents.getSettingInfo().rmIsVibrate()) {
				if (mVibrator == null) {
					initVibrator();
				}
				mVibrator.vibrate(50);
			}
		}

		@Override
		protected BLStdControlResult doInBackground(String... params) {

			return sendIrCode(did, params[0]);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			mInSendCode = false;
			if (mVibrator != null) {
				mVibrator.cancel();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			showErrMsg(result);
		}
	}

	/**
	 * Builds the control parameter once, then tries up to 3 times, stopping at the first non-null,
	 * succeeded result. For example, fail, fail, succeed makes 3 calls and returns the success.
	 * Three failures return the third result, which may be null or a failed result. It runs on the
	 * caller's thread; here that thread is the task's doInBackground.
	 */
	public BLStdControlResult sendIrCode(String did, String code) {

		BLStdControlResult response = null;
		BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(code);

		for (int i = 0; i < 3; i++) {
			response = BLLet.Controller.dnaControl(did, null, controlJson);
			if ((response != null) && response.succeed()) {
				break;
			}
		}
		return response;
	}

	/**
	 * Shows nothing on success or when errors are disabled. A null result means no response at all
	 * and shows the generic network error. A failed result is mapped from its status code to a
	 * message.
	 */
	private void showErrMsg(BLStdControlResult result) {

		if (mShowErrMsg) {
			if (result == null) {
				BLCommonUtils.toastShow(mContext, R.string.str_err_network);
			} else {
				if (!result.succeed()) {
					BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils
							.codeMessage(mContext, result.getStatus()));
				}
			}
		}
	}
}
