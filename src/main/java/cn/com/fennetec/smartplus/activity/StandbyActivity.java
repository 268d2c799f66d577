/*
 * Shows a device's standby-saving setting as an on/off switch next to its stored standby power in
 * watts, and lets the user toggle it or go measure the power. The standby info and device info
 * arrive as serializable extras under "INTENT_ACTION" and "INTENT_DEVICE". Tapping the value row,
 * or confirming the measure prompt, opens StandbyScanActivity; its OK result replaces mStandbyInfo
 * and redraws the screen. Toggling runs SaveStandbyPwrTask on the app's shared executor, which
 * sends a flipped copy to the device and adopts it only on success. Leaving the screen hands the
 * current info back to the caller as an OK result.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLStandbyInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

public class StandbyActivity extends TitleActivity {
	private ImageView mStandbyEnableView;
	private TextView mStandbyValueView;
	private LinearLayout mStandbyLayout;
	private BLStandbyInfo mStandbyInfo;
	private BLDeviceInfo mDeviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.standby_layout);
		setTitle(R.string.str_appliances_more_standby_save_power);
		setBackWhiteVisible();
		// Both click handlers and initView read mStandbyInfo directly, so the caller must supply
		// this extra.
		mStandbyInfo = (BLStandbyInfo) getIntent().getSerializableExtra(
				"INTENT_ACTION");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
				"INTENT_DEVICE");
		findView();
		setListener();
		initView();
	}

	private void findView() {
		mStandbyEnableView = (ImageView) findViewById(R.id.standby_enable_box);
		mStandbyValueView = (TextView) findViewById(R.id.standby_value_view);
		mStandbyLayout = (LinearLayout) findViewById(R.id.standby_value_layout);
	}

	private void setListener() {
		mStandbyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toScanActivity();
			}
		});
		mStandbyEnableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Standby power must be measured before saving can be enabled
				if (mStandbyInfo.isEnbale() == false
						&& mStandbyInfo.getStandbyPwr() == 0) {
					// The prompt appears only when saving is off and the stored power is 0 W, and
					// its positive button opens the scan screen instead of saving. Every other
					// case, including turning saving off, goes straight to the save task.
					BLAlert.showDilog(StandbyActivity.this,
							0,
							R.string.str_appliances_detect_power_consumption_first,
							R.string.str_appliances_detect_power_consumption,
							R.string.str_common_cancel,
							new BLDialogOnClickListener() {
								@Override
								public void onPositiveClick() {
									toScanActivity();
								}
							});
				} else {
					new SaveStandbyPwrTask()
							.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}
			}
		});

	}

	private void toScanActivity() {
		Intent intent1 = new Intent();
		intent1.putExtra("INTENT_ACTION", mStandbyInfo);
		intent1.putExtra("INTENT_DEVICE", mDeviceInfo);
		intent1.setClass(StandbyActivity.this, StandbyScanActivity.class);
		// Request code 7 is the value onActivityResult checks, so the two must change together.
		startActivityForResult(intent1, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or otherwise non-OK return leaves the current info and view unchanged.
		if (requestCode==7&&resultCode == RESULT_OK) {
			mStandbyInfo = (BLStandbyInfo) data
					.getSerializableExtra("INTENT_ACTION");
			initView();
		}
	}

	private void initView() {
		// The screen is redrawn entirely from mStandbyInfo. For example, enabled with power 3
		// gives switch_on and the label "3W".
		mStandbyEnableView
				.setBackgroundResource(mStandbyInfo.isEnbale() ? R.drawable.switch_on
						: R.drawable.switch_off);
		mStandbyValueView.setText(mStandbyInfo.getStandbyPwr() + "W");
	}

	private class SaveStandbyPwrTask extends
			AsyncTask<Void, Void, BLStdControlResult> {
		BLProgressDialog progressDialog;
		BLStandbyInfo standbyInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(StandbyActivity.this,
					null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... param) {
			// The new state is built in a fresh object rather than by editing mStandbyInfo, so the
			// screen keeps the old state if the device call fails. For example, disabled at 5 W is
			// sent as enabled at 5 W.
			standbyInfo = new BLStandbyInfo();
			standbyInfo.setEnbale(!mStandbyInfo.isEnbale());
			standbyInfo.setStandbyPwr(mStandbyInfo.getStandbyPwr());
			return BLSmartPlugUtils.setStandbyPwr(mDeviceInfo, standbyInfo);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			progressDialog = null;
			// A null result is shown as a network error, and a non-success status is turned into a
			// message by BLNetworkErrorMsgUtils.
			if (result == null) {
				BLCommonUtils.toastShow(StandbyActivity.this, R.string.str_err_network);
			} else if (!result.succeed()) {
				BLCommonUtils.toastShow(StandbyActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(StandbyActivity.this,
								result.getStatus()));
			} else {
				// Only after the device accepts the change does the screen take the new state.
				mStandbyInfo = standbyInfo;
				initView();
			}
		}
	}

	@Override
	protected void back() {
		Intent intent = new Intent();
		// The current info is returned whether or not anything changed, so the caller always gets
		// an OK result.
		intent.putExtra("INTENT_ACTION", mStandbyInfo);
		setResult(RESULT_OK, intent);
		super.back();
	}

}
