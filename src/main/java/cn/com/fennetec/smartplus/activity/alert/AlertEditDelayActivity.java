/*
 * Lets the user set, view and clear one delayed switch-on or switch-off for a device through a
 * circular dial, shown in a window sized in onResume. On creation it reads a timer list and device
 * info from the intent and derives the remaining delay from the first timer's on or off time. It
 * then starts a one-second countdown that redraws the dial and queries the device's power state in
 * the background. Dragging the dial sets the delay and points the action at the opposite of the
 * device's current state. Lifting the finger, or confirming a delete, sends the whole timer list
 * to the device with its first entry replaced.
 */
package cn.com.fennetec.smartplus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.CircleProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlertEditDelayActivity extends BaseActivity {
	private RelativeLayout mAlertBodyLayout;
	private CircleProgressView mProgressView;
	private TextView mDelayStateView;
	private TextView mDelayTimeView;
	/**
	 * Remaining delay in seconds; -1 marks a cleared delay, which SaveTimerTask saves as a
	 * disabled timer.
	 */
	private int mDelayTime;
	private Timer mDelayTimer;
	/**
	 * Action the delay performs: 1 switches on, 0 switches off.
	 */
	private int mSwitchState = 1;
	private List<BLSPTimerTaskInfo> mTimerList;
	private BLDeviceInfo mDeviceInfo;
	/**
	 * Device power state from QueryDeviceTimerTask; it stays 0 until that query returns a non-null
	 * value.
	 */
	private int mCurrentDeviceSwitchState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_guid_set_delay_layout);
		
		// mTimerList must be non-null, since initTimeTask calls size() on it.
		mTimerList = (List<BLSPTimerTaskInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		
		findView();
		setListener();
		mDelayTimeView.setText(formatTime(mDelayTime));
		mProgressView.setProgress(0);
		initTimeTask();
		new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	private void findView() {
		mAlertBodyLayout = (RelativeLayout) findViewById(R.id.body_layout);
		mProgressView = (CircleProgressView) findViewById(R.id.time_touch_view);
		mDelayStateView = (TextView) findViewById(R.id.deley_state_view);
		mDelayTimeView = (TextView) findViewById(R.id.deley_timer_view);
	}
	
	private void setListener(){
		mProgressView.setOnTouchCicleListener(new CircleProgressView.OnTouchCicleListener() {
			@Override
			public void onTouchUp(int progress) {
				// Lifting the finger saves whatever delay and action the drag left.
				new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}
			@Override
			public void onTouchDown() {
				BLAlert.showDilog(AlertEditDelayActivity.this, R.string.str_common_hint,
						R.string.alter_delay_delete_tip, R.string.str_common_sure,
						R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {
							@Override
							public void onPositiveClick() {
								// Same flip as in onTouchMove, so the cleared timer still names
								// the action opposite the device state.
								if(mSwitchState == mCurrentDeviceSwitchState){
									mSwitchState = mCurrentDeviceSwitchState == 1? 0 : 1;
									mDelayStateView.setText(getString(R.string.str_appliances_delay) +
											getString(mSwitchState == 0? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
								}
								// Confirming the delete clears the delay and saves right away, so
								// the saved timer is disabled.
								stopDelayTimer();
								mDelayTime = -1;
								mDelayTimeView.setText(formatTime(0));
								new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
							}
							@Override
							public void onNegativeClick() {
							}
						});
			}
			
			@Override
			public void onTouchMove(int progress) {
				// Dragging stops the countdown and nothing here restarts it, so the shown time
				// stays fixed until the save.
				stopDelayTimer();
				// Progress above 102 is ignored; 102 maps to 10800 + 42 * 1800 = 86400 s, shown as
				// 24:00:00.
				if(progress <= 102){
					// Keeps the action opposite the device's current state, e.g. a device that is
					// on (1) makes the delay switch off (0).
					if(mSwitchState == mCurrentDeviceSwitchState){
						mSwitchState = mCurrentDeviceSwitchState == 1? 0 : 1;
						mDelayStateView.setText(getString(R.string.str_appliances_delay) +
								getString(mSwitchState == 0? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
					}
					mDelayTime = progressToTime(progress);
					mDelayTimeView.setText(formatTime(mDelayTime));
				}
			}
		});
		
		// The dial's out-of-circle callback closes the screen without saving.
		mProgressView.setOutCircleListener(new CircleProgressView.OutCircleListener() {
			@Override
			public void down() {
				finish();
			}
		});
	}
	
	private void initTimeTask() {
		// Only the first timer entry is read; with an empty list mDelayTime keeps its starting
		// value of 0.
		if(mTimerList.size() >= 1){
			long time = 0;
			// The string "null" counts as unset; an on time wins over an off time and sets the
			// action to switch on.
			if(mTimerList.get(0).getOntime() != null && !mTimerList.get(0).getOntime().equals("null")){
				// Timer strings are in device time; subtracting getTimeDiff() converts them to
				// phone time in milliseconds.
				time = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", 
						mTimerList.get(0).getOntime()) - mDeviceInfo.getTimeDiff();
				mSwitchState = 1;
			}else if(mTimerList.get(0).getOfftime() != null && !mTimerList.get(0).getOfftime().equals("null")){
				time = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", 
						mTimerList.get(0).getOfftime()) - mDeviceInfo.getTimeDiff();
				mSwitchState = 0;
			}
			if(time != 0){
				// A past timer leaves mDelayTime unchanged; a future one gives the seconds left,
				// truncated.
				if(time - System.currentTimeMillis() > 0)
				mDelayTime = (int) ((time - System.currentTimeMillis()) / 1000);
			}
		}
		initView();
	}
	
	private void initView() {
		// Runs at start and on every countdown tick; startDelayTimer does nothing while a timer
		// already runs. A negative time shows the action opposite the device state and resets the
		// display to zero.
		if(mDelayTime >= 0){
			startDelayTimer();
			mDelayStateView.setText(getString(R.string.str_appliances_delay) +
					getString(mSwitchState == 0? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
		}else{
			mDelayStateView.setText(getString(R.string.str_appliances_delay) +
					getString(mCurrentDeviceSwitchState == 0? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close));
			mDelayTime = 0;
		}
		mDelayTimeView.setText(formatTime(mDelayTime));
		mProgressView.setProgress(timeToProgress(mDelayTime));
	}
	/**
	 * Splits seconds into hours, minutes and seconds, e.g. 3725 gives "01:02:05"; hours are not
	 * capped at 24.
	 */
	private String formatTime(int time) {
		int hour = time / 3600;
		int min = time / 60 % 60;
		int sec = time % 60;
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}
	// Progress steps: 1 min up to 30 min, 5 min up to 3 h, then 30 min
	private int progressToTime(int progress) {
		if(progress <= 30){
			return progress * 60;
		}else if(progress <= 60){
			return 1800 + (progress - 30) * 5 * 60;
		}else{
			return 10800 + (progress - 60) * 30 * 60;
		}
	}
	/**
	 * Inverse of progressToTime, rounding down inside each band; 6300 s gives 30 + 4500 / 300 =
	 * 45.
	 */
	private int timeToProgress(int time) {
		if(time <= 1800){
			return time / 60;
		}else if(time <= 10800){
			return 30 + (time - 1800) / 5 / 60;
		}else{
			return 60 + (time - 10800) / 30 / 60;
		}
	}
	
	private void startDelayTimer() {
		if (mDelayTimer == null) {
			mDelayTimer = new Timer();
			// Fires at once and then every second on the timer's own thread, posting the view
			// update to the UI thread; once mDelayTime is below zero the task cancels its timer.
			mDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(mDelayTime >= 0){
						mDelayTime--;
						AlertEditDelayActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initView();
							}
						});
					}else{
						stopDelayTimer();
					}
				}
			}, 0, 1000);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so it stops posting initView after the activity is destroyed.
		stopDelayTimer();
	}

	private void stopDelayTimer() {
		if (mDelayTimer != null) {
			mDelayTimer.cancel();
			mDelayTimer = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Window size comes from the BLSettings values rather than from the layout.
		lp.height = BLSettings.P_HEIGHT;
		lp.width = BLSettings.P_WIDTH;
		dialogWindow.setAttributes(lp);
	}
	
	class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult>{
		BLProgressDialog blProgressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AlertEditDelayActivity.this, null);
			blProgressDialog.show();
		}
		@Override
		protected BLBaseResult doInBackground(Void... params) {
			List<BLSPTimerTaskInfo> timerTaskList = new ArrayList<BLSPTimerTaskInfo>();
			// Works on a copy, so mTimerList itself is not changed.
			timerTaskList.addAll(mTimerList);
			BLSPTimerTaskInfo newTaskInfo = new BLSPTimerTaskInfo();
			// Adds the device time offset back, reversing the conversion in initTimeTask.
			String timerStr = BLDateUtils.getStringByFormat(System.currentTimeMillis()
					+ mDelayTime * 1000 + mDeviceInfo.getTimeDiff(), "yyyyMMdd-HHmmss");
			// Only the field for the chosen action is enabled and holds the time; the other is
			// disabled and set to "null".
			if(mDelayTime >= 0){
				newTaskInfo.setOffenable(mSwitchState == 0);
				newTaskInfo.setOfftime(mSwitchState == 0? timerStr : "null");
				newTaskInfo.setOnenable(mSwitchState == 1);
				newTaskInfo.setOntime(mSwitchState == 1? timerStr : "null");
			}else{
				newTaskInfo.setOffenable(false);
				newTaskInfo.setOnenable(false);
				newTaskInfo.setOfftime("null");
				newTaskInfo.setOntime("null");
			}
			// The new entry replaces the first timer, or is added if the list was empty; the other
			// entries are sent as they are.
			if (timerTaskList.size() >= 1) {
				timerTaskList.set(0, newTaskInfo);
			} else {
				timerTaskList.add(newTaskInfo);
			}
			return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerTaskList);
		}
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			// Skips the dialog and messages once the activity is finishing. A null result shows a
			// network error, a failed status shows its mapped message, and success returns
			// RESULT_OK and closes.
			if(!isFinishing()){
				blProgressDialog.dismiss();
				if (result == null) {
					BLCommonUtils.toastShow(AlertEditDelayActivity.this, R.string.str_err_network);
				} else if (!result.succeed()) {
					BLCommonUtils.toastShow(AlertEditDelayActivity.this, BLNetworkErrorMsgUtils
							.codeMessage(AlertEditDelayActivity.this, result.getStatus()));
				} else {
					AlertEditDelayActivity.this.setResult(RESULT_OK, null);
					AlertEditDelayActivity.this.finish();
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the dialog body are handed to back().
		if(!inRangeOfView(mAlertBodyLayout, event)){
			back();
		}
		return super.onTouchEvent(event);
	}
	
	class QueryDeviceTimerTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// The result is written to mCurrentDeviceSwitchState from the background thread; a
			// null result keeps the previous value.
			Integer result = BLSmartPlugUtils.getPwrInfo(mDeviceInfo.getDid());
			if (result != null) {
				mCurrentDeviceSwitchState = result;
			}
			return null;
		}
		
	}
}
