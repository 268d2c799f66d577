/*
 * Lets the user learn a remote code into a device, either directly as infrared or over radio,
 * depending on the interfaces listed in the device's profile. Each path runs an AsyncTask that
 * shows a dialog and puts the device into a study or scan mode. It then polls the device in the
 * background and sends a cancel-study command when it stops. Results come back on the main thread:
 * a learned code goes to RMStudyIrdaListener.end, and a failure offers a retry that starts a fresh
 * task with the same arguments. The radio-scan path first sweeps for a frequency, and on success
 * starts a study task with "rfscanstudy".
 */
package cn.com.fennetec.smartplus.common.rm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLStyleDialog;

import java.util.ArrayList;
import java.util.List;

public class RmStudyUtils {

	private Context mContext;

	/**
	 * Values of the "rfscan" status that end the sweep poll: 1 is success, 4 is failure, and any
	 * other value keeps polling.
	 */
	private final int RF_SCANING_SUCCESS = 1;

	private final int RF_SCANING_FAIL = 4;

	private RmStudyUtils(Context context) {
		mContext = context;
	}

	/**
	 * Returns a new object on every call. Nothing is shared between instances.
	 */
	public static RmStudyUtils getInstance(Context context) {

		return new RmStudyUtils(context);
	}

	/**
	 * Does nothing if no profile matches the pid; the listener is then never called. Only the
	 * first suid's interface list is checked. Item 0 is always infrared. Item 1 is added for
	 * "rfscan", or for "rfscanstudy" only when "rfscan" is absent. With a single item, the menu is
	 * skipped and infrared study starts at once.
	 */
	public void studyIRCode(final BLDeviceInfo deviceInfo, final RMStudyIrdaListener rmStudyIrdaListener) {

		BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());

		if (profileInfo != null) {
			List<String> itfs = ((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList();

			List<String> arrayList = new ArrayList<String>();
			arrayList.add(mContext.getString(R.string.str_rm_study_ir));

			if (itfs.contains("rfscan")) {
				arrayList.add(mContext.getString(R.string.str_rm_study_rfscan));
			} else if (itfs.contains("rfscanstudy")) {
				arrayList.add(mContext.getString(R.string.str_rm_study_rf));
			}

			if (arrayList.size() > 1) {
				BLListAlert.showAlert(mContext, null, BLCommonUtils.listToStrings(arrayList), new BLListAlert.OnItemClickLister() {

					@Override
					public void onClick(int whichButton) {
						if (whichButton == 0) {
							irStudy(deviceInfo, "irdastudy", rmStudyIrdaListener);
						} else if (whichButton == 1) {
							// Checks in the same order as when building the menu, so index 1 runs
							// the action whose label was added.
							if (itfs.contains("rfscan")) {
								scanRFAndStudy(deviceInfo, rmStudyIrdaListener);
							} else if (itfs.contains("rfscanstudy")) {
								irStudy(deviceInfo, "rfscanstudy", rmStudyIrdaListener);
							}
						}
					}
				});
			} else {
				irStudy(deviceInfo, "irdastudy", rmStudyIrdaListener);
			}
		}
	}

	private void irStudy(BLDeviceInfo deviceInfo, String iftsKey, RMStudyIrdaListener rmStudyIrdaListener) {

		String hitStr = mContext.getString(R.string.str_devices_click_button_to_learn);
		irStudy(deviceInfo, null, hitStr, null, iftsKey, rmStudyIrdaListener);
	}

	/**
	 * With guide info, the dialog first shows the guide text and a Next button, and the device is
	 * not put into study mode until Next is pressed. Without it, study starts immediately.
	 */
	public void irStudy(BLDeviceInfo deviceInfo, String title, String hitStr, RmStudyGuideInfo rmStudyGuideInfo,
			String iftsKey, RMStudyIrdaListener rmStudyIrdaListener) {

		RmBtnStudyTask studyTask = new RmBtnStudyTask(mContext, iftsKey, rmStudyGuideInfo, title, hitStr);
		studyTask.setRMStudyIrdaListener(rmStudyIrdaListener);
		studyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo);
	}

	private void scanRFAndStudy(BLDeviceInfo deviceInfo, RMStudyIrdaListener rmStudyIrdaListener) {

		ScanIRFreqTask scanIRFreqTask = new ScanIRFreqTask();
		scanIRFreqTask.setRMStudyIrdaListener(rmStudyIrdaListener);
		scanIRFreqTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo);
	}

	/**
	 * mStep is 0 while the guide page is shown and 1 on the learning page. It is volatile because
	 * the dialog button writes it on the main thread while doInBackground spins reading it.
	 */
	private class RmBtnStudyTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

		/**
		 * Set by the cancel button. Study polling reads it through RmStudyInterruptListener, and
		 * onPostExecute uses it to skip both the listener and the retry dialog.
		 */
		private boolean mExitStudy = false;

		private volatile int mStep = 0;

		private String studyItf;

		private RmStudyGuideInfo mRmStudyGuideInfo;

		private RMStudyIrdaListener mRMStudyIrdaListener;

		private TextView mLeanHintView;

		private TextView mTitleView;

		private LinearLayout mIconLayout;

		private BLDeviceInfo mDevInfo;

		private Dialog mAlertDialog;

		private Context mContext;

		private String mTitleStr;

		private String mHintStr;

		public RmBtnStudyTask(Context context, String studyItf, RmStudyGuideInfo rmStudyGuideInfo, String title,
				String hintStr) {
			this.mContext = context;
			this.mTitleStr = title;
			this.mHintStr = hintStr;
			this.studyItf = studyItf;
			this.mRmStudyGuideInfo = rmStudyGuideInfo;
		}

		/**
		 * Leaves the title and guide null, so the title view is hidden and study begins without a
		 * guide page.
		 */
		public RmBtnStudyTask(Context context, String studyItf, String hintStr) {
			this.mContext = context;
			this.mHintStr = hintStr;
			this.studyItf = studyItf;
		}

		public void setRMStudyIrdaListener(RMStudyIrdaListener rmStudyIrdaListener) {
			this.mRMStudyIrdaListener = rmStudyIrdaListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.rm_btn_study_layout, null);

			mLeanHintView = (TextView) view.findViewById(R.id.lean_hint_view);
			mTitleView = (TextView) view.findViewById(R.id.lean_title_view);
			mIconLayout = (LinearLayout) view.findViewById(R.id.icon_layout);

			mTitleView.setVisibility(TextUtils.isEmpty(mTitleStr) ? View.GONE : View.VISIBLE);
			mTitleView.setText(mTitleStr);

			String btnName = mContext.getString(R.string.str_common_cancel);

			if (mRmStudyGuideInfo != null) {
				mIconLayout.setVisibility(View.GONE);
				mLeanHintView.setText(mRmStudyGuideInfo.hintStr);
				btnName = mContext.getString(R.string.str_common_next);
			} else {
				mLeanHintView.setText(mHintStr);
			}

			mAlertDialog = BLStyleDialog.Builder(mContext).setView(view)
					.setCacelButton(btnName, new BLStyleDialog.OnBLDialogBtnListener() {

						@Override
						public void onClick(Button btn) {
							// With a guide, the first press only switches to the learning page and
							// relabels the button Cancel. Later presses, or any press without a
							// guide, request exit.
							if (mStep == 0 && mRmStudyGuideInfo != null) {
								mStep = 1;
								btn.setText(mContext.getString(R.string.str_common_cancel));
								mLeanHintView.setText(mHintStr);
								mIconLayout.setVisibility(View.VISIBLE);
							} else {
								mExitStudy = true;
							}
						}
					}).setBLDialogDismissListener(new BLStyleDialog.BLDialogDismissListener() {

						@Override
						public boolean cancelBtnDismiss() {

							// Yields false only for the Next press on the guide page; once on the
							// learning page, or with no guide, it yields true.
							return mStep == 1 || mRmStudyGuideInfo == null;
						}
					}).show();
		}

		@Override
		protected BLStdControlResult doInBackground(BLDeviceInfo... params) {

			mDevInfo = params[0];

			// Loops without sleeping until the Next press sets mStep to 1. The condition is false
			// from the start when there is no guide.
			while (mRmStudyGuideInfo != null && mStep == 0) {
			}
			return studyIrCode(mDevInfo, studyItf, new RmStudyInterruptListener() {

				@Override
				public boolean exitStudy() {
					return mExitStudy;
				}
			});
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}

			// After a cancel, nothing follows. A code is delivered only when the result succeeded
			// and its data parses to non-null. A null result, a failed result or an unparsable one
			// all lead to the failure dialog.
			if (!mExitStudy) {
				String irda = null;
				if (result != null && result.succeed()) {

					irda = BLDevCtrDataUtils.rmIrdaParse(result.getData());
					BLLog.i("study irda", "" + irda);
				}

				if (irda != null) {
					if (mRMStudyIrdaListener != null) {
						mRMStudyIrdaListener.end(irda);
					}
				} else {
					BLAlert.showDilog(mContext, null,
							mContext.getString(R.string.str_devices_button_study_failed),
							mContext.getString(R.string.str_common_try_again),
							mContext.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

								@Override
								public void onPositiveClick() {
									super.onPositiveClick();

									// The retry reuses the title, hint, guide and device, so a
									// guided study shows its guide page again.
									RmBtnStudyTask studyTask = new RmBtnStudyTask(mContext, studyItf,
											mRmStudyGuideInfo, mTitleStr, mHintStr);
									studyTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
									studyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
								}
							});
				}
			}
		}
	}

	/**
	 * Sweeps for a radio frequency. It starts "rfscan" with up to 3 attempts, then reads its
	 * status once a second, up to 20 times. Status 1 or 4 returns straight away without sending
	 * cancel-study. A failed start, a cancel or 20 polls without a final status end with the
	 * cancel-study command.
	 */
	private class ScanIRFreqTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

		private boolean mExitStudy = false;

		private boolean mScanRFState = false;

		private BLDeviceInfo mDevInfo;

		private RMStudyIrdaListener mRMStudyIrdaListener;

		private TextView mLeanHintView;

		private AlertDialog mAlertDialog;

		public void setRMStudyIrdaListener(RMStudyIrdaListener rmStudyIrdaListener) {
			this.mRMStudyIrdaListener = rmStudyIrdaListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.rm_btn_study_layout, null);

			mLeanHintView = (TextView) view.findViewById(R.id.lean_hint_view);

			mLeanHintView.setText(mContext.getText(R.string.str_devices_enter_sweeping_mode));

			mAlertDialog = BLAlert.showCustomViewDilog(mContext, view, mContext.getString(R.string.str_common_cancel),
					null, new BLDialogOnClickListener() {

						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							mExitStudy = true;
						}
					});
		}

		@Override
		protected BLStdControlResult doInBackground(BLDeviceInfo... params) {

			mDevInfo = params[0];
			if (mDevInfo != null) {
				BLStdControlResult response = null;
				// Once cancel is pressed, the remaining attempts are skipped and response keeps
				// its last value.
				for (int i = 0; i < 3; i++) {
					if (!mExitStudy) {
						response = BLLet.Controller.dnaControl(mDevInfo.getDid(), null,
								BLDevCtrDataUtils.setDevStatus("rfscan"));
						if (response != null && response.succeed()) {
							mScanRFState = true;
							break;
						}
					}
				}

				if (mScanRFState) {
					// At most about 20 s of sleeping, plus the time of each status call.
					for (int i = 0; i < 20; i++) {
						if (!mExitStudy) {

							SystemClock.sleep(1000);

							response = BLLet.Controller.dnaControl(mDevInfo.getDid(), null,
									BLDevCtrDataUtils.getDevStatus("rfscan"));

							if (response != null && response.succeed() && response.getData() != null) {
								Integer integer = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(),
										"rfscan");
								// A missing status value keeps polling. Comparing with == against
								// int constants compares values, not references.
								if (integer != null && (integer == RF_SCANING_FAIL || integer == RF_SCANING_SUCCESS)) {
									return response;
								}
							}
						} else {
							break;
						}
					}
				}

				existRFScanState(mDevInfo);
				return response;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}

			if (!mExitStudy) {

				Integer scanResult = null;

				if (result != null && result.succeed()) {
					if (result.getData() != null) {
						scanResult = (Integer) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "rfscan");
					}
				}

				// Only status 1 counts as success; confirming then studies with "rfscanstudy" and
				// the current-frequency hint. Status 4, a failed or null result, or a timed-out
				// sweep all show the failure dialog, whose retry starts a new sweep.
				if (scanResult != null && scanResult == RF_SCANING_SUCCESS) {
					BLAlert.showDilog(mContext, null, mContext.getString(R.string.str_devices_sweeping_success),
							mContext.getString(R.string.str_common_sure), mContext.getString(R.string.str_common_cancel),
							new BLDialogOnClickListener() {

								@Override
								public void onPositiveClick() {
									super.onPositiveClick();

									RmBtnStudyTask studyTask = new RmBtnStudyTask(mContext, "rfscanstudy",
											mContext.getString(R.string.str_devices_current_frequency));
									studyTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
									studyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
								}
							});
				} else {
					BLAlert.showDilog(mContext, null, mContext.getString(R.string.str_devices_sweeping_failed),
							mContext.getString(R.string.str_common_try_again),
							mContext.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
									ScanIRFreqTask scanIRFreqTask = new ScanIRFreqTask();
									scanIRFreqTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
									scanIRFreqTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
								}
							});
				}
			}
		}
	}

	/**
	 * Puts the device into study mode with studyItf, making up to 3 attempts. It then reads "irda"
	 * every 500 ms and returns the first succeeded reading, after sending cancel-study. mQueryTime
	 * counts only sleeps, so the limit allows 60 reads (30000 / 500), and real time is longer by
	 * each call's duration. If the start fails, it returns null without sending cancel. A timeout
	 * or exit sends cancel and also returns null.
	 */
	private BLStdControlResult studyIrCode(BLDeviceInfo deviceInfo, String studyItf,
			final RmStudyInterruptListener listener) {

		BLStdControlResult response = null;
		if (deviceInfo != null) {
			BLStdControlParam controlStr = BLDevCtrDataUtils.setDevStatus(studyItf);

			for (int i = 0; i < 3; i++) {
				// If exit is already requested, no attempt is made, response stays null, and the
				// method returns null.
				if (!listener.exitStudy()) {
					response = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, controlStr);
					if (response != null && response.succeed()) {
						break;
					}
				}
			}

			if (response != null && response.succeed()) {
				int mQueryTime = 0;
				while (!listener.exitStudy() && mQueryTime < 30 * 1000) {
					BLStdControlResult queryResult = BLLet.Controller.dnaControl(deviceInfo.getDid(), null,
							BLDevCtrDataUtils.getDevStatus("irda"));
					if (queryResult != null && queryResult.succeed()) {
						existRFScanState(deviceInfo);
						return queryResult;
					}

					mQueryTime += 500;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				existRFScanState(deviceInfo);
				response = null;
			} else {
				response = null;
			}
		} else {
			response = null;
		}
		return response;
	}

	/**
	 * Sends "rfcancelstudy" up to twice, stopping at the first success. Its result is otherwise
	 * ignored. It runs on the caller's thread, here always a task's background thread.
	 */
	private void existRFScanState(BLDeviceInfo deviceInfo) {
		for (int i = 0; i < 2; i++) {
			BLBaseResult response = BLLet.Controller.dnaControl(deviceInfo.getDid(), null,
					BLDevCtrDataUtils.setDevStatus("rfcancelstudy"));
			if (response != null && response.succeed()) {
				break;
			}
		}
	}

	/**
	 * Called on the main thread from onPostExecute, with the code parsed from the study result. It
	 * is not called on failure or cancel.
	 */
	public interface RMStudyIrdaListener {

		public void end(String irdaCode);
	}

	/**
	 * Polled from the background thread between device calls. Returning true stops further start
	 * attempts and polling.
	 */
	public interface RmStudyInterruptListener {

		public boolean exitStudy();
	}

	/**
	 * Its hintStr is shown on the guide page before study starts.
	 */
	public static class RmStudyGuideInfo {
		public String hintStr;
	}
}
