/*
 * Measures a device's standby power by sampling its current power draw ten times, one second
 * apart, and averaging the readings; it then saves that average with standby saving enabled. The
 * screen moves from idle (hint shown) to scanning (mInScan) to finished (mScanFinsh). The main
 * button starts a scan when idle and saves once a scan has finished, and tapping the value starts
 * a new scan after a finished one. A Timer thread polls the device, and each reading is posted to
 * the UI thread, where the running average in mTotalPower, mGetPowerList and mValue is updated. A
 * successful save returns the new info to the caller under "INTENT_ACTION" and closes the screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLStandbyInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StandbyScanActivity extends TitleActivity {
	private LinearLayout mHintLayout;
	private TextView mStandByView;
	private View mScanView;
	private Button mFinshButton;
	private BLStandbyInfo mStandbyInfo;
	private BLDeviceInfo mDeviceInfo;
	private boolean mInScan = false; // 标示是否处在扫描过程中
	private boolean mScanFinsh = false; // 标示扫描过程是否已经完成
	private Animation mScanAnim;
	private Timer mScanTimer;
	private ArrayList<Float> mGetPowerList = new ArrayList<Float>();
	private float mTotalPower;
	/**
	 * The rounded average in whole watts; this is the value the save task sends.
	 */
	private int mValue;
	/**
	 * Counts the timer ticks that have requested a sample, from 0 up to 10.
	 */
	private int mSacenStep = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.standby_scan_layout);
		setTitle(R.string.str_appliances_standby_power_consumption);
		setBackWhiteVisible();
		mStandbyInfo = (BLStandbyInfo) getIntent().getSerializableExtra(
				"INTENT_ACTION");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
				"INTENT_DEVICE");
		findView();
		setListener();
		loadAnmin();
	}

	private void findView() {
		mHintLayout = (LinearLayout) findViewById(R.id.hint_layout);
		mStandByView = (TextView) findViewById(R.id.standby_value_view);
		mScanView = findViewById(R.id.scan_view);
		mFinshButton = (Button) findViewById(R.id.btn_submit);
	}

	private void setListener() {
		mFinshButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// Clicks are ignored while a scan runs. Before any scan the button starts one, and
				// after a scan has finished it saves mValue.
				if (mInScan == false) {
					if (mScanFinsh) {
						new SaveStandbyPwrTask()
								.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
					} else {
						startScanPwr();
					}
				}
			}
		});
		mStandByView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (mInScan == false) {
					if (mScanFinsh) {
						startScanPwr();
					}
				}
			}
		});

	}

	private void startScanPwr() {
		// The counters and readings are reset so a new scan does not mix in earlier samples. The
		// button turns gray and shows the finish label while the scan runs.
		mSacenStep = 0;
		mTotalPower = 0;
		mGetPowerList.clear();
		mInScan = true;
		mStandByView.setVisibility(View.VISIBLE);
		mScanView.setVisibility(View.VISIBLE);
		mHintLayout.setVisibility(View.GONE);
		mFinshButton.setText(R.string.str_common_finish);
		mFinshButton.setBackgroundResource(R.drawable.btn_gray_normal);
		mScanView.startAnimation(mScanAnim);
		startTimer();

	}

	private void startTimer() {
		// The null check keeps at most one timer running. The timer field is cleared when a scan
		// ends, so a later scan can create a new one.
		if (mScanTimer == null) {
			mScanTimer = new Timer();
			// Sample the current power once per second, ten times
			mScanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The ticks at 0 through 9 seconds each request a sample, and the tick at 10
					// seconds ends the scan, so ten requests are sent in all. This code runs on
					// the Timer's own thread, so any view changes go through runOnUiThread.
					if (mSacenStep < 10) {
						satrtScanPower();
						mSacenStep++;
					} else {
						mInScan = false;
						mScanFinsh = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mScanView.clearAnimation();
								mFinshButton
										.setBackgroundResource(R.drawable.btn_gree_normal);
							}
						});

						// Cancelling from inside the task stops any further ticks once the current
						// one returns.
						mScanTimer.cancel();
						mScanTimer = null;
					}

				}
			}, 0, 1000);
		}
	}

	private void satrtScanPower() {
		BLStdControlParam dataStr = BLDevCtrDataUtils
				.getDevStatus("crtpower");
		// The device is queried synchronously on the timer thread. A null or failed response skips
		// this sample, so the average covers only the successful readings.
		BLStdControlResult response = BLLet.Controller.dnaControl(
				mDeviceInfo.getDid(), null, dataStr);
		if (response != null && response.succeed()) {
			final int pwr = BLDevCtrDataUtils.curPwrParse(response.getData());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The raw reading is divided by 1000 and rounded to two decimals. For example,
					// 2345 gives 2.345, then round(234.5) is 235, giving 2.35 W.
					float power = pwr / 1000f;
					power = (float) (Math.round(100f * power) / 100d);
					// A reading that reaches the UI thread after mInScan was cleared is dropped
					// and does not change the average.
					if (mInScan) {
						mTotalPower += power;
						mGetPowerList.add(power);
						// Readings of 2.35, 2.6 and 3.1 give a total of 8.05, which divided by 3
						// is about 2.68 and rounds to 3 W.
						mValue = Math.round(mTotalPower / mGetPowerList.size());
						mStandByView.setText(String.valueOf(mValue) + "W");
					}
				}
			});
		}
	}

	private void loadAnmin() {
		mScanAnim = AnimationUtils.loadAnimation(this, R.anim.scan_anim);// 加载动画
		mScanAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mScanView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				mScanView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mScanView.setVisibility(View.INVISIBLE);
			}
		});
	}

	private class SaveStandbyPwrTask extends
			AsyncTask<Void, Void, BLStdControlResult> {
		BLProgressDialog progressDialog;
		BLStandbyInfo standbyInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(
					StandbyScanActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... param) {
			standbyInfo = new BLStandbyInfo();
			// Saving from this screen always enables standby saving, using the averaged mValue as
			// the power.
			standbyInfo.setEnbale(true);
			standbyInfo.setStandbyPwr(mValue);
			return BLSmartPlugUtils.setStandbyPwr(mDeviceInfo, standbyInfo);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			progressDialog = null;
			if (result == null) {
				BLCommonUtils.toastShow(StandbyScanActivity.this, R.string.str_err_network);
			} else if (!result.succeed()) {
				BLCommonUtils.toastShow(StandbyScanActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(
								StandbyScanActivity.this, result.getStatus()));
			} else {
				// StandbyActivity matches this OK result against its request code 7 and redraws
				// its screen from the returned info.
				mStandbyInfo = standbyInfo;
				Intent intent = new Intent();
				intent.putExtra("INTENT_ACTION", mStandbyInfo);
				setResult(RESULT_OK, intent);
				back();
			}
		}
	}

}
