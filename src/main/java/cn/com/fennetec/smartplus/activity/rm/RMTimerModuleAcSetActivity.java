/*
 * Lets the user create or edit one timed infrared command for an air conditioner module, either a
 * repeating timer or a one-off delay, and sends it to the device as a period task. onCreate reads
 * the intent extras, then init rebuilds the air-conditioner state and the option label arrays from
 * any existing task and the module's code file, and initView paints the labels from that shared
 * state. The selection alerts and the time picker result change the state and repaint.
 * SaveTimeTask deletes any task being edited, encodes the state as an infrared code plus a dotted
 * name, and sends the new task to the device.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Sets a timer or delay task for an infrared air conditioner module
 */
public class RMTimerModuleAcSetActivity extends TitleActivity {
	/**
	 * Time selection layout
	 */
	private LinearLayout mTimerLayout;

	/**
	 * Time
	 */
	private TextView mTimeView;

	/**
	 * week
	 */
	private TextView mWeekView;
	
	/**
	 * Repeat days of the week
	 */
	private ArrayList<Integer> mWeeks = new ArrayList<Integer>();
	
	/**
	 * True when the screen edits a delay task rather than a repeating timer; it changes the title
	 * and default time, leaves the week label alone, and makes the save add the current clock time
	 * to the chosen hour and minute.
	 */
	private boolean mIsSetDelayTask = false;

	/**
	 * Hour schedule
	 */
	private int mHour;

	/**
	 * Minutes
	 */
	private int mMin;

	/**
	 * Power selection layout
	 */
	private LinearLayout mPowerLayout;

	/**
	 * Switch state
	 */
	private TextView mPowerView;

	/**
	 * Mode selection view
	 */
	private TextView mModeView;

	/**
	 * Mode names
	 */
	private String[] mModeStrs;

	/**
	 * Temperature selection view
	 */
	private TextView mTempView;

	/**
	 * Temperature names
	 */
	private String[] mTempStrs;

	/**
	 * Wind speed selection view
	 */
	private TextView mWindView;

	/**
	 * Wind speed names
	 */
	private String[] mWindStrs;

	/**
	 * Local device information
	 */
	private BLDeviceInfo mDeviceInfo;

	/**
	 * Module information
	 */
	private BLModuleInfo mModuleInfo;

	/**
	 * Infrared codes
	 */
	private BLIrdaConLib mBLIrdaConLib;

	/**
	 * The infrared state
	 */
	private BLIrdaConState mBLIrdaConState;

	/**
	 * The infrared configuration
	 */
	private BLIrdaConProduct mBLIrdaConProduct;

	/**
	 * Periodic tasks
	 */
	private BLRmPeriodTaskInfo mPeriodTaskInfo;
	
	/**
	 * Module association information
	 */
	private ModuleRelationInfo mModuleRelationInfo;
	
	/**
	 * Other function
	 */
	private LinearLayout mOtherLayout;
	
	/**
	 * Whether the air conditioner supports mode, temperature and wind settings
	 */
	private boolean mHasTemAc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_ac_timer_set_layout);
		setBackWhiteVisible();
		mIsSetDelayTask  = getIntent().getBooleanExtra("INTENT_ACTION", false);
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mPeriodTaskInfo = (BLRmPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		// The device is found by the module's did; its time difference is used by init and by the
		// save task to shift times between phone and device clocks.
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		// These four calls must run in this order: initView reads mBLIrdaConState, which init
		// creates, and init sets mOtherLayout visibility, which findView looks up.
		findView();
		setListener();
		init();
		initView();
	}

	private void findView() {
		mOtherLayout = (LinearLayout) findViewById(R.id.other_layout);
		mPowerLayout = (LinearLayout) findViewById(R.id.btn_power);
		mTimerLayout = (LinearLayout) findViewById(R.id.btn_time);
		mTimeView = (TextView) findViewById(R.id.time_view);
		mWeekView = (TextView) findViewById(R.id.week_view);
		mPowerView = (TextView) findViewById(R.id.power_view);
		mModeView = (TextView) findViewById(R.id.btn_mode);
		mTempView = (TextView) findViewById(R.id.btn_temp);
		mWindView = (TextView) findViewById(R.id.btn_wind);
	}

	private void setListener() {
		mTimerLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RMTimerModuleAcSetActivity.this,
						RMPeriodTimeSelectActivity.class);
				intent.putExtra("INTENT_ACTION", mIsSetDelayTask);
				intent.putIntegerArrayListExtra("INTENT_ARRAY",mWeeks);
				intent.putExtra("INTENT_CROP_X", mHour);
				intent.putExtra("INTENT_CROP_Y", mMin);
				// Request code 5 is matched in onActivityResult, which takes back the picked
				// weeks, hour and minute.
				startActivityForResult(intent, 5);
			}
		});

		mPowerLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showPowerSelectAlert();
			}
		});

		mModeView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showModuleSelectAlert();
			}
		});

		mTempView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showTempSelectAlert();
			}
		});

		mWindView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showWindSelectAlert();
			}
		});

		setRightButtonOnClickListener(R.string.str_common_save, getResources()
				.getColor(R.color.bl_green_nor_color),
				new OnSingleClickListener() {
					@Override
					public void doOnClick(View v) {
						new SaveTimeTask().execute();
					}
				});
	}

	private void showPowerSelectAlert() {
		String[] powerStr = { getString(R.string.str_scene_batch_switch_open),
				getString(R.string.str_scene_batch_switch_close) };
		BLListAlert.showAlert(this, null, powerStr,
				new BLListAlert.OnItemClickLister() {
					@Override
					public void onClick(int whichButton) {
						// Picks are ignored until init has loaded the product from the code file;
						// item 0 means on (status 1), any other item off (0).
						if (mBLIrdaConProduct != null) {
							mBLIrdaConState.status = whichButton == 0 ? 1
									: 0;
							initView();
						}
					}
				});
	}

	private void showModuleSelectAlert() {
		BLListAlert.showAlert(this, null, mModeStrs,
				new BLListAlert.OnItemClickLister() {
					@Override
					public void onClick(int whichButton) {
						if (mBLIrdaConProduct != null) {
							// mModeStrs was built in the same order as mode[], so the picked index
							// maps straight to a mode code.
							mBLIrdaConState.mode = mBLIrdaConProduct.mode[whichButton];
							initView();
						}
					}
				});
	}

	private void showTempSelectAlert() {
		// The wheel opens at the current temperature's offset from the minimum, and the chosen
		// index is added back to that minimum; with a minimum of 16 and 26 degrees set, the wheel
		// starts at index 10, and picking 4 stores 20.
		BLWheelViewAlert.showAlert(this, mTempStrs, mBLIrdaConState.temperature
				- mBLIrdaConProduct.min_temperature,
				new BLListAlert.OnItemClickLister() {
					@Override
					public void onClick(int whichButton) {
						if (mBLIrdaConProduct != null) {
							mBLIrdaConState.temperature = mBLIrdaConProduct.min_temperature
									+ whichButton;
							initView();
						}
					}
				});
	}

	private void showWindSelectAlert() {
		BLListAlert.showAlert(this, null, mWindStrs,
				new BLListAlert.OnItemClickLister() {
					@Override
					public void onClick(int whichButton) {
						if (mBLIrdaConProduct != null) {
							// windspeed[] was sorted in place in init before mWindStrs was filled,
							// so labels and codes share the same indexes.
							mBLIrdaConState.wind_speed = mBLIrdaConProduct.windspeed[whichButton];
							initView();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 5 && resultCode == Activity.RESULT_OK){
			ArrayList<Integer> weeks  = data.getIntegerArrayListExtra("INTENT_ARRAY");
            // A missing week list keeps the previous one, while a missing hour or minute falls
            // back to 0.
            if(weeks != null){
                mWeeks = weeks;
            }
			mHour = data.getIntExtra("INTENT_CROP_X", 0);
			mMin = data.getIntExtra("INTENT_CROP_Y", 0);
			initView();
		}

	}

	private void initView() {
		mTimeView.setText(BLDateUtils.toTime(mHour, mMin));
		// Delay tasks do not repeat, so the week label is not updated for them.
		if (!mIsSetDelayTask) {
			mWeekView.setText(BLDateUtils.weeksDateString(this, mWeeks));
		}
		// The mode, temperature and wind rows are shown only while power is on and the product
		// supports those settings.
		if(mBLIrdaConState.status == 1 && mHasTemAc){
			mOtherLayout.setVisibility(View.VISIBLE);
		}else{
			mOtherLayout.setVisibility(View.GONE);
		}
		mPowerView.setText(mBLIrdaConState.status == 1 ? R.string.str_scene_batch_switch_open: R.string.str_scene_batch_switch_close);
		if(mHasTemAc){
			// A mode code outside 0 to 4, or a wind code outside 0 to 3 below, leaves that label's
			// text unchanged.
			switch (mBLIrdaConState.mode) {
			case 0:
				mModeView.setText(getString(R.string.str_devices_mode_auto));
				break;
			case 1:
				mModeView.setText(getString(R.string.str_devices_mode_refrigeration));
				break;
			case 2:
				mModeView.setText(getString(R.string.str_devices_mode_dehumidification));
				break;
			case 3:
				mModeView.setText(getString(R.string.str_devices_mode_ventilation));
				break;
			case 4:
				mModeView.setText(getString(R.string.str_devices_mode_heating));
				break;
			default:
				break;
			}
			switch (mBLIrdaConState.wind_speed) {
			case 0:
				mWindView.setText(getString(R.string.str_devices_mode_auto));
				break;
			case 1:
				mWindView.setText(getString(R.string.str_common_low));
				break;
			case 2:
				mWindView.setText(getString(R.string.str_common_middle));
				break;
			case 3:
				mWindView.setText(getString(R.string.str_common_high));
				break;
			default:
				break;
			}
			mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
		}
	}

	private void init() {
		setTitle(mIsSetDelayTask ? R.string.str_appliances_delay:R.string.str_appliances_more_timing);
		mBLIrdaConLib = new BLIrdaConLib();
		mBLIrdaConState = new BLIrdaConState();
		// Any parse or date failure in this block is swallowed, keeping whatever state was set
		// before it and otherwise the zero defaults.
		try {
			if(mPeriodTaskInfo != null){
				// SaveTimeTask writes the name as moduleId.status.temperature.mode.wind; only a
				// name that splits into exactly five parts restores the state, so a module id
				// holding a dot skips this step.
				String[] vals = mPeriodTaskInfo.getName().split("\\.");
				if (vals.length == 5) {
					mBLIrdaConState.status = Integer.parseInt(vals[1]);
					mBLIrdaConState.temperature = Integer.parseInt(vals[2]);
					mBLIrdaConState.mode = Integer.parseInt(vals[3]);
					mBLIrdaConState.wind_speed = Integer.parseInt(vals[4]);
				}
				
                // The stored hour and minute are in device time; subtracting the device time
                // difference turns them back into phone time, undoing the addition made when
                // saving.
                Date date = BLDateUtils.strToDate(BLDateUtils.toTime(mPeriodTaskInfo.getHour(), mPeriodTaskInfo.getMin()), "HH:mm");
                long diff = mDeviceInfo.getTimeDiff();
                long timeMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds()) - diff;
                Date timeDate = new Date(timeMills);
                mHour = timeDate.getHours();
                mMin = timeDate.getMinutes();
				mWeeks = mPeriodTaskInfo.getRepeat();
			} else {
                // A new delay defaults to 0:05; a new timer defaults to the current time.
                if(mIsSetDelayTask){
                    mHour = 0;
                    mMin = 5;
                }else {
                    mHour = BLDateUtils.getCurrrentHour();
                    mMin = BLDateUtils.getCurrrentMin();
                }
			}
		} catch (Exception e) {
		}
		try {
			ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
			// The relation record keyed by module id supplies the URL that names the local code
			// file.
			mModuleRelationInfo = relationInfoDao.queryForId(mModuleInfo.getModuleId());

			// A missing relation record leaves the product unloaded.
			if (mModuleRelationInfo == null) {
				return;
			}
			// If the code file is absent, the product stays null and every selection alert ignores
			// picks.
			String codePath = BLStorageUtils.CONCODE_PATH + File.separator
					+ BLFileUtils.getFileNameByUrlNew(mModuleRelationInfo.getCodeUrl());
			File file =new File(codePath);
			if(file.exists()){
				mBLIrdaConProduct =mBLIrdaConLib.irda_con_get_info(codePath);
				if(mBLIrdaConProduct != null ){
					if(mPeriodTaskInfo == null){
						// A new task starts with power on; an edited task keeps the status parsed
						// from its name.
						mBLIrdaConState.status = 1;
					}
					// A product with no modes, statuses, wind directions or wind speeds is treated
					// as power-only, so the other settings stay hidden.
					if(mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0
							&& mBLIrdaConProduct.windirect_count == 0 && mBLIrdaConProduct.windspeed_count == 0 ){
						mHasTemAc = false;
						mOtherLayout.setVisibility(View.GONE);
					}else {
						if (mPeriodTaskInfo == null) {
							// New tasks start at the midpoint of the supported range by integer
							// division, so 16 and 30 give 23, with mode 0 and wind speed 0.
							mBLIrdaConState.temperature = (mBLIrdaConProduct.max_temperature + mBLIrdaConProduct.min_temperature) / 2;
							mBLIrdaConState.mode = 0;
							mBLIrdaConState.wind_speed = 0;
						}
						mHasTemAc = true;
						mOtherLayout.setVisibility(View.VISIBLE);
						mModeStrs = new String[mBLIrdaConProduct.mode_count];
						for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
							switch (mBLIrdaConProduct.mode[i]) {
								case 0:
									mModeStrs[i] = getString(R.string.str_devices_mode_auto);
									break;
								case 1:
									mModeStrs[i] = getString(R.string.str_devices_mode_refrigeration);
									break;
								case 2:
									mModeStrs[i] = getString(R.string.str_devices_mode_dehumidification);
									break;
								case 3:
									mModeStrs[i] = getString(R.string.str_devices_mode_ventilation);
									break;
								case 4:
									mModeStrs[i] = getString(R.string.str_devices_mode_heating);
									break;
								default:
									break;
							}
						}
						// One label per whole degree with both ends included: a range of 16 to 30
						// gives 15 labels, index 0 being 16.
						mTempStrs = new String[mBLIrdaConProduct.max_temperature - mBLIrdaConProduct.min_temperature + 1];
						for (int i = mBLIrdaConProduct.min_temperature; i <= mBLIrdaConProduct.max_temperature; i++) {
							mTempStrs[i - mBLIrdaConProduct.min_temperature] = i
									+ getString(R.string.str_devices_celsius);
						}
						// Only the first windspeed_count entries are sorted and labelled; the sort
						// fixes the index order that showWindSelectAlert relies on.
						Arrays.sort(mBLIrdaConProduct.windspeed, 0,
								mBLIrdaConProduct.windspeed_count);
						mWindStrs = new String[mBLIrdaConProduct.windspeed_count];
						for (int i = 0; i < mBLIrdaConProduct.windspeed_count; i++) {
							switch (mBLIrdaConProduct.windspeed[i]) {
								case 0:
									mWindStrs[i] = getString(R.string.str_devices_mode_auto);
									break;
								case 1:
									mWindStrs[i] = getString(R.string.str_common_low);
									break;
								case 2:
									mWindStrs[i] = getString(R.string.str_common_middle);
									break;
								case 3:
									mWindStrs[i] = getString(R.string.str_common_high);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}




	/**
	 * Runs the save off the UI thread behind a progress dialog and reports the outcome on the UI
	 * thread.
	 */
	private class SaveTimeTask extends AsyncTask<Void, Void, BLStdControlResult> {

		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMTimerModuleAcSetActivity.this,null);
			progressDialog.show();
		}


		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			// When editing, the old task is deleted by its index first, with up to three tries; if
			// every try fails, that failed or null response is returned and no new task is sent.
			if(mPeriodTaskInfo != null){
				BLStdControlResult response = null;
				BLStdControlParam dataStr = BLDevCtrDataUtils.rmTimerTaskDel(mPeriodTaskInfo.getIndex());
				for (int i = 0; i < 3; i++) {
					response =  BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
					if(response != null && response.succeed()){
						break;
					}
				}
				if(response != null && response.succeed()){
				}else {
					return response;
				}
			}
			BLRmSetPeriodTaskInfo info = new BLRmSetPeriodTaskInfo();
			
			// Seconds are fixed at 30 and the device time difference is added, turning the picked
			// phone time into device time; init subtracts it again.
			long timeMills = BLDateUtils.dateToMillis(mHour, mMin, 30) + mDeviceInfo.getTimeDiff();
			Date timeDate = new Date(timeMills);
			int setHour = timeDate.getHours();
			int setMin = timeDate.getMinutes();

            // A delay becomes an absolute time by adding the current hour and minute, carrying
            // once into the hour and wrapping past midnight: a 1:50 delay at 22:30 with no time
            // difference gives 23:80, then 24:20, then 0:20.
            if(mIsSetDelayTask){
                 setHour = timeDate.getHours() + BLDateUtils.getCurrrentHour();
                 setMin = timeDate.getMinutes() + BLDateUtils.getCurrrentMin();

                if(setMin >= 60){
                    setMin = setMin -60;
                    setHour += 1;
                }

                if(setHour >= 24){
                    setHour = setHour - 24;
                }
            }
			
            info.setHour(setHour);
			info.setMin(setMin);
			info.setRepeat(mWeeks);

			String codePath = BLStorageUtils.CONCODE_PATH + File.separator
					+ BLFileUtils.getFileNameByUrlNew(mModuleRelationInfo.getCodeUrl());
			// The current clock time is written into the state before the infrared frame is built
			// from the code file.
			mBLIrdaConState.hour = BLDateUtils.getCurrrentHour();
			mBLIrdaConState.minute = BLDateUtils.getCurrrentMin();
			byte[] data = mBLIrdaConLib.irda_low_data_output(codePath, 0, 0x26,
					mBLIrdaConState);

			BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
			// The frame is stored as a hex string and added as the task's code.
			codeInfo.setCode(BLCommonUtils.bytesToHexString(data));
			info.getCodeList().add(codeInfo);

			// The dotted name carries the chosen settings so that init can restore them when this
			// task is edited later.
			StringBuffer name = new StringBuffer();
			name.append(mModuleInfo.getModuleId());
			name.append(".");
			name.append(mBLIrdaConState.status);
			name.append(".");
			name.append(mBLIrdaConState.temperature);
			name.append(".");
			name.append(mBLIrdaConState.mode);
			name.append(".");
			name.append(mBLIrdaConState.wind_speed);
			info.setName(name.toString());

			BLStdControlParam dataStr = BLDevCtrDataUtils.rmPeriodTaskSet(info);
			BLStdControlResult response = null;
			// This uses the same three-try loop as the delete; the last response, possibly null,
			// goes to onPostExecute.
			for (int i = 0; i < 3; i++) {
				response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
				if(response != null && response.succeed()){
					break;
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Status -9 counts as done but also shows a toast; in both cases the timer list opens
			// and this screen closes.
			if(result != null  && (result.succeed() || result.getStatus() == -9) ){
				if(result.getStatus() == -9){
					BLCommonUtils.toastShow(RMTimerModuleAcSetActivity.this, R.string.error_camera_max_time_list);
				}
				Intent intent = new Intent();
				intent.setClass(RMTimerModuleAcSetActivity.this,RMTimerListActivity.class);
				startActivity(intent);
				back();
			} else if(result != null){
				BLCommonUtils.toastShow(
						RMTimerModuleAcSetActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(RMTimerModuleAcSetActivity.this,
								result.getStatus()));
			}else{
				BLCommonUtils.toastShow(RMTimerModuleAcSetActivity.this, R.string.str_err_network);
			}
		}
	}
}
