/*
 * Edits one smart-plug cycle task and writes it back to the device: an enable flag, a daily start
 * and end time, an on-duration and an off-duration, and a set of weekdays. On start,
 * QueryDeviceCycleTask reads the current task from the device and fills the fields. Shared pickers
 * then edit whichever of the four values mChoseType names, and every change is mirrored into the
 * int fields and redrawn by refreshDateView. On submit, checkSelectTime validates the window and
 * SaveTimerTask converts the phone-local times and weekdays to device time before sending them.
 * The device's getTimeDiff is subtracted when reading and added when saving, so the two
 * conversions are inverses.
 */
package cn.com.fennetec.smartplus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 周期计划表设置
 */
public class AlertShortcutSetCycleActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Touches that land outside this layout make onTouchEvent call back().
	 */
	private LinearLayout mAlertBodyLayout;
	
	private LinearLayout mStartTimeLayout;
	
	private LinearLayout mEndTimeLayout;
	
	private LinearLayout mSecEnableLayout;

	private LinearLayout mOpenTimeLayout;
	
	private LinearLayout mCloseTimeLayout;
	
	/**
	 * Holds the hour, minute and second pickers for the on and off durations; it is shown in place
	 * of mTimePickerLayout when an open or close row is chosen.
	 */
	private LinearLayout	mSwitchPickerLyaout;
	
	private LinearLayout mTimePickerLayout;
	
	private Button			mEnableButton;
	
	private Button 			mSubmitButton;
	
	private TextView 		mTimerValueText;
	
	private TextView		mStartTimeView;
	
	private TextView 		mEndTimerView;

	private TextView		mOpenTimeView;
	
	private TextView		mCloseTimeView;
	
	private TimePicker 		mTimerPicker;
	
	/**
	 * Supplies seconds for the start and end times, since the TimePicker itself only edits hours
	 * and minutes.
	 */
	private NumberPicker 	mSecondPicker;
	
	/**
	 * Duration pickers: the hour is limited to 0..1 and the minute to 0..59, and the second's
	 * lower bound is set by initSwtichSecPicker.
	 */
	private NumberPicker 	mSwitchHourPicker;
	private NumberPicker 	mSwitchMinPicker;
	private NumberPicker 	mSwitchSecPicker;
	
	/**
	 * Each weekday view carries its day number (1 to 7) as its tag, which onClick parses to toggle
	 * mWeekList.
	 */
	private TextView 		mWeek1View,
			 				mWeek2View,
			 				mWeek3View,
			 				mWeek4View,
			 				mWeek5View,
			 				mWeek6View,
			 				mWeek7View;
	
	private BLDeviceInfo 		mDeviceInfo;
	private BLModuleInfo 		mBlModuleInfo;
	
	/**
	 * Values of mChoseType, naming which of the four times the shared pickers currently edit.
	 */
	private final int TYPE_START_TIME = 0;
	private final int TYPE_END_TIME = 1;
	private final int TYPE_OPEN_TIME = 2;
	private final int TYPE_CLOSE_TIME = 3;
	
	/**
	 * Sent as the task's enable flag, and used by initView to enable or disable most of the
	 * inputs.
	 */
	private boolean mIsEnable = true;
	
	/**
	 * Selected day numbers, 1 for Monday through 7 for Sunday, matching the mapping in
	 * refreshDateView; kept in phone-local terms and shifted by a day offset on load and save.
	 */
	private ArrayList<Integer> mWeekList = new ArrayList<Integer>();

	/**
	 * Start and end of the daily window in phone-local time; before a successful query, start is
	 * 00:00:00 and the end hour and minute come from init.
	 */
	private int mStartHour;
	private int mStartMin;
	private int mStartSec;
	
	private int mEndHour;
	private int mEndMin;
	private int mEndSec;
	
	/**
	 * On-duration split into hour, minute and second; the default of 5 seconds matches the
	 * 5-second minimum for a duration under one minute.
	 */
	private int mOpenHour;
	private int mOpenMin;
	private int mOpenSec = 5;
	
	private int mCloseHour;
	private int mCloseMin;
	private int mCloseSec = 5;
	
	/**
	 * Selects the target of every picker listener and of initPicker, so it must be updated before
	 * initPicker runs.
	 */
	private int mChoseType = TYPE_START_TIME;
	
	/**
	 * Reads the module and device extras, then wires views, listeners, picker ranges and initial
	 * picker values in that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_guid_set_cycle_layout);
		mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		findView();
		setListener();
		init();
		// Must run after init: NumberPicker clamps setValue to its range, so the ranges have to
		// exist before values are pushed in.
		initPicker();
		// Without a device, nothing is loaded and submit does nothing, so the screen only edits
		// local state.
		if(mDeviceInfo != null){
			new QueryDeviceCycleTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
		}
	}

	private void findView() {
		mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
		mStartTimeLayout = (LinearLayout) findViewById(R.id.chose_start_time_layout);
		mEndTimeLayout = (LinearLayout) findViewById(R.id.chose_end_time_layout);
		mSecEnableLayout = (LinearLayout) findViewById(R.id.second_picker_layout);
		mOpenTimeLayout = (LinearLayout) findViewById(R.id.open_time_layout);
		mCloseTimeLayout = (LinearLayout) findViewById(R.id.close_time_layout);
		mSwitchPickerLyaout = (LinearLayout) findViewById(R.id.swtich_picker_layout);
		mTimePickerLayout = (LinearLayout) findViewById(R.id.time_picker_layout);
		mEnableButton = (Button)findViewById(R.id.btn_timer_state);
		mSubmitButton = (Button)findViewById(R.id.btn_finish);
		mTimerValueText = (TextView) findViewById(R.id.date_textview);
		mStartTimeView = (TextView) findViewById(R.id.start_timer_view);
		mEndTimerView = (TextView) findViewById(R.id.end_timer_view);
		mOpenTimeView = (TextView) findViewById(R.id.open_timer_view);
		mCloseTimeView = (TextView) findViewById(R.id.close_timer_view);
		mWeek1View = (TextView) findViewById(R.id.week_monday_view);
		mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
		mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
		mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
		mWeek5View = (TextView) findViewById(R.id.week_friday_view);
		mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
		mWeek7View = (TextView) findViewById(R.id.week_sunday_view);
		mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
		mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
		mSwitchHourPicker = (NumberPicker) findViewById(R.id.swtich_hour_picker);
		mSwitchMinPicker = (NumberPicker) findViewById(R.id.swtich_min_picker);
		mSwitchSecPicker = (NumberPicker) findViewById(R.id.swtich_second_picker);
	}

	
	private void setListener() {
		// Each of the four row listeners switches the shared pickers to one value, shows the
		// matching picker group and highlights that row; clicking the row already chosen changes
		// nothing.
		mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				//chose start layout
				if(mChoseType != TYPE_START_TIME){
					mSwitchPickerLyaout.setVisibility(View.GONE);
					mTimePickerLayout.setVisibility(View.VISIBLE);
					// The type is set before initPicker, because initPicker decides which fields
					// to load into the pickers from mChoseType.
					mChoseType = TYPE_START_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
					mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
				}

			}
		});
		
		mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				//chose end layout
				if(mChoseType != TYPE_END_TIME){
					mSwitchPickerLyaout.setVisibility(View.GONE);
					mTimePickerLayout.setVisibility(View.VISIBLE);
					mChoseType = TYPE_END_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
					mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
				}

			}
		});
		
		// The open and close rows show the three-picker duration group and hide the TimePicker.
		mOpenTimeLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if(mChoseType != TYPE_OPEN_TIME){
					mSwitchPickerLyaout.setVisibility(View.VISIBLE);
					mTimePickerLayout.setVisibility(View.GONE);
					mChoseType = TYPE_OPEN_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mOpenTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
					mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					
				}
			}
		});
		mCloseTimeLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if(mChoseType != TYPE_CLOSE_TIME){
					mSwitchPickerLyaout.setVisibility(View.VISIBLE);
					mTimePickerLayout.setVisibility(View.GONE);
					mChoseType = TYPE_CLOSE_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mCloseTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
				}
			}
		});
		// Flips the enable flag and reapplies it to the inputs through initView; the new flag is
		// only sent on submit.
		mEnableButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				mIsEnable=!mIsEnable;
				initView();
			}
		});
		// This activity's onClick handles all seven weekday views.
		mWeek1View.setOnClickListener(this);
		mWeek2View.setOnClickListener(this);
		mWeek3View.setOnClickListener(this);
		mWeek4View.setOnClickListener(this);
		mWeek5View.setOnClickListener(this);
		mWeek6View.setOnClickListener(this);
		mWeek7View.setOnClickListener(this);
		mSubmitButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// Saving needs a device and a window that checkSelectTime accepts; otherwise the
				// click is ignored or a toast is shown.
				if(mDeviceInfo != null){
					if(checkSelectTime()){
						new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
					}
				}
			}
		});
	}
	
	/**
	 * Returns false, and shows a toast, when the start-to-end window is shorter than one
	 * on-plus-off cycle, with all values in seconds despite the names.
	 */
	private boolean checkSelectTime(){
		boolean isCanSet = true;
		int startTimeMillis = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
		int endTimeMillis = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
		int swtichTimeMillis = mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec
				+ mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec;
		// Example: start 08:00:00 is 28800 and end 08:00:30 is 28830; with on 5 s and off 30 s the
		// cycle is 35, and 30 < 35, so it is rejected. An end before the start wraps past
		// midnight, giving a window of 86400 minus the difference. An equal start and end passes.
		if((endTimeMillis > startTimeMillis && endTimeMillis - startTimeMillis < swtichTimeMillis)
				|| (endTimeMillis < startTimeMillis && startTimeMillis - endTimeMillis > 24 * 60 * 60 - swtichTimeMillis)){
			isCanSet = false;
			BLCommonUtils.toastShow(this, R.string.str_appliances_cycle_point);
		}
		return isCanSet;
	}
	
	@Override
	public void onClick(View w) {
		// Declaring v as Integer makes remove choose remove(Object), so the day number is removed
		// rather than the element at that index.
		final Integer v = Integer.parseInt(String.valueOf(w.getTag()));
		if (mWeekList.contains(v)) {
			mWeekList.remove(v);
		} else {
			mWeekList.add(v);
		}
		refreshDateView();
	}
	
	/**
	 * Loads the value named by mChoseType into the pickers, then registers listeners that write
	 * picker changes back into that value's fields; each call replaces the listeners set by the
	 * previous call.
	 */
	private void initPicker() {
		if (mChoseType == TYPE_START_TIME) {
			int hour = mStartHour;
			int min = mStartMin;
			int second = mStartSec;
			mTimerPicker.setCurrentHour(hour);
			mTimerPicker.setCurrentMinute(min);
			mSecondPicker.setValue(second);
		} else if(mChoseType == TYPE_END_TIME){
			int hour = mEndHour;
			int min = mEndMin;
			int second = mEndSec;
			mTimerPicker.setCurrentHour(hour);
			mTimerPicker.setCurrentMinute(min);
			mSecondPicker.setValue(second);
		}else if(mChoseType == TYPE_OPEN_TIME){
			int hour = mOpenHour;
			int min = mOpenMin;
			int second = mOpenSec;
			mSwitchHourPicker.setValue(hour);
			mSwitchMinPicker.setValue(min);
			// Lowering the minimum first keeps setValue from clamping a stored second below 5 (for
			// example 0 when the hour is 1); initSwtichSecPicker then applies the real minimum.
			mSwitchSecPicker.setMinValue(0);
			mSwitchSecPicker.setValue(second);
			initSwtichSecPicker();
		}else{
			int hour = mCloseHour;
			int min = mCloseMin;
			int second = mCloseSec;
			mSwitchHourPicker.setValue(hour);
			mSwitchMinPicker.setValue(min);
			mSwitchSecPicker.setMinValue(0);
			mSwitchSecPicker.setValue(second);
			initSwtichSecPicker();
		}
		
		mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (mChoseType == TYPE_START_TIME) {
					mStartHour = hourOfDay;
					mStartMin = minute;
				}else if(mChoseType == TYPE_END_TIME){
					mEndHour = hourOfDay;
					mEndMin = minute;
				}else if(mChoseType == TYPE_OPEN_TIME){
					mOpenHour = hourOfDay;
					mOpenMin = minute;
				}else{
					mCloseHour = hourOfDay;
					mCloseMin = minute;
				}
				refreshDateView();
			} });
		
		mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if(mChoseType == TYPE_START_TIME)
					mStartSec = newVal;
				else if(mChoseType == TYPE_END_TIME)
					mEndSec = newVal;
				else if(mChoseType == TYPE_OPEN_TIME)
					mOpenSec = newVal;
				else
					mCloseSec = newVal;
				refreshDateView();
			}
		});
		
		// An hour of 1 is the largest duration allowed, so choosing it forces the minute and
		// second to 0, capping a duration at exactly 3600 seconds.
		mSwitchHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if(mChoseType == TYPE_OPEN_TIME){
					mOpenHour = newVal;
					if(mOpenHour == 1){
						mOpenMin = 0;
						mOpenSec = 0;
						mSwitchMinPicker.setValue(0);
						mSwitchSecPicker.setValue(0);
					}
				}else if(mChoseType == TYPE_CLOSE_TIME){
					mCloseHour = newVal;
					if(mCloseHour == 1){
						mCloseMin = 0;
						mCloseSec = 0 ;
						mSwitchMinPicker.setValue(0);
						mSwitchSecPicker.setValue(0);
					}
				}
				initSwtichSecPicker();
				refreshDateView();
			}
		});
		
		// Any minute or second change while the hour is 1 drops the hour to 0; for example
		// 1h:00m:00s with the minute moved to 30 becomes 0h:30m:00s.
		mSwitchMinPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if(mChoseType == TYPE_OPEN_TIME){
					mOpenMin = newVal;
					if(mOpenHour == 1){
						mOpenHour = 0;
						mSwitchHourPicker.setValue(0);
					}
				}else if(mChoseType == TYPE_CLOSE_TIME){
					mCloseMin = newVal;
					if(mCloseHour == 1){
						mCloseHour = 0;
						mSwitchHourPicker.setValue(0);
					}
				}
				initSwtichSecPicker();
				refreshDateView();
			}
		});
		
		mSwitchSecPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if(mChoseType == TYPE_OPEN_TIME){
					mOpenSec = newVal;
					if(mOpenHour == 1){
						mOpenHour = 0;
						mSwitchHourPicker.setValue(0);
					}
				}else if(mChoseType == TYPE_CLOSE_TIME){
					mCloseSec = newVal;
					if(mCloseHour == 1){
						mCloseHour = 0;
						mSwitchHourPicker.setValue(0);
					}
				}
				initSwtichSecPicker();
				refreshDateView();
			}
		});
		
	}
	
	/**
	 * Recomputes the seconds picker's bounds for the current duration and copies the picker's
	 * possibly clamped value back into the matching seconds field.
	 */
	private void initSwtichSecPicker(){
		int secondMinValue = 0;
		// a switch duration under one minute must last at least 5 seconds
		if(mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0)
			secondMinValue = 5;
		else if(mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0)
			secondMinValue = 5;
		// Raising the minimum to 5 moves a lower current value up to 5; for example, moving the
		// hour from 1 to 0 with 0 minutes leaves 0 seconds, which becomes 5.
		mSwitchSecPicker.setMinValue(secondMinValue);
		mSwitchSecPicker.setMaxValue(59); 
		// Keeps the picker display at 1h:00m:00s whenever the duration's hour is 1.
		if(mChoseType == TYPE_OPEN_TIME && mOpenHour == 1 
				|| mChoseType == TYPE_CLOSE_TIME && mCloseHour == 1){
			mSwitchMinPicker.setValue(0);
			mSwitchSecPicker.setValue(0);
		}
		// Reading the value back keeps the field equal to what the picker shows after any
		// clamping.
		if(mChoseType == TYPE_CLOSE_TIME)
			mCloseSec = mSwitchSecPicker.getValue();
		else if(mChoseType == TYPE_OPEN_TIME)
			mOpenSec = mSwitchSecPicker.getValue();
	}
	
	/**
	 * Sets the fixed picker ranges, two-digit formatting and long-press speed once, before
	 * initPicker pushes any values in.
	 */
	private void init() {
		mSecondPicker.setMinValue(0);
		mSecondPicker.setMaxValue(59); 
		mSecondPicker.setOnLongPressUpdateInterval(100); 
		mSecondPicker.setFormatter(new NumberPicker.Formatter() { 
			@Override 
			public String format(int value) { 
			return String.format("%02d", value); 
			} 
		});
		
		// The end time defaults to the current hour and minute, and the start time stays at
		// midnight until a query replaces them.
		mEndHour = BLDateUtils.getCurrrentHour();
		mEndMin = BLDateUtils.getCurrrentMin();
		
		mSwitchHourPicker.setMinValue(0);
		// The hour range 0..1, together with the listeners, caps each on or off duration at one
		// hour.
		mSwitchHourPicker.setMaxValue(1);
		mSwitchHourPicker.setDisplayedValues(new String[] { "0", "1"});
		mSwitchHourPicker.setOnLongPressUpdateInterval(100); 
		mSwitchHourPicker.setFormatter(new NumberPicker.Formatter() { 
			public String format(int value) { 
			return String.format("%02d", value); 
			} 
		});
		
		mSwitchMinPicker.setMinValue(0);
		mSwitchMinPicker.setMaxValue(59); 
		mSwitchMinPicker .setOnLongPressUpdateInterval(100); 
		mSwitchMinPicker.setFormatter(new NumberPicker.Formatter() { 
			public String format(int value) { 
			return String.format("%02d", value); 
			} 
		});
		
		initSwtichSecPicker();
		mSwitchSecPicker.setOnLongPressUpdateInterval(100); 
		mSwitchSecPicker.setFormatter(new NumberPicker.Formatter() { 
			public String format(int value) { 
			return String.format("%02d", value); 
			} 
		});
		
		
		// Keeps the pickers' inner text fields from taking focus, so values change by scrolling
		// and no keyboard opens.
		mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSwitchHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSwitchMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSwitchSecPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	/**
	 * Applies mIsEnable to the toggle image, the four rows, the start and end pickers and the
	 * weekday views, and dims the two start and end pickers to half opacity when disabled.
	 */
	private void initView(){
		mEnableButton.setBackgroundResource(mIsEnable?R.drawable.switch_on:R.drawable.switch_off);
		mStartTimeLayout.setEnabled(mIsEnable);
		mEndTimeLayout.setEnabled(mIsEnable);
		mOpenTimeLayout.setEnabled(mIsEnable);
		mCloseTimeLayout.setEnabled(mIsEnable);
		mTimerPicker.setEnabled(mIsEnable);
		mSecondPicker.setEnabled(mIsEnable);
		mWeek1View.setEnabled(mIsEnable);
		mWeek2View.setEnabled(mIsEnable);
		mWeek3View.setEnabled(mIsEnable);
		mWeek4View.setEnabled(mIsEnable);
		mWeek5View.setEnabled(mIsEnable);
		mWeek6View.setEnabled(mIsEnable);
		mWeek7View.setEnabled(mIsEnable);
		mTimerPicker.setAlpha(mIsEnable?1.0f:0.5f);
		mSecondPicker.setAlpha(mIsEnable?1.0f:0.5f);
	}
	
	/**
	 * Colours the selected weekdays, writes the four time labels, and builds the summary sentence,
	 * picking a template for no days, every day, Monday to Friday, or a listed set.
	 */
	private void refreshDateView(){
		mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1)?R.color.black:R.color.gray));
		mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2)?R.color.black:R.color.gray));
		mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3)?R.color.black:R.color.gray));
		mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4)?R.color.black:R.color.gray));
		mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5)?R.color.black:R.color.gray));
		mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6)?R.color.black:R.color.gray));
		mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7)?R.color.black:R.color.gray));
		StringBuffer weekButBuffer = new StringBuffer();
		// Sorting keeps the listed days in week order whatever order they were tapped in.
		Collections.sort(mWeekList);
		String startTime = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
		String endTime = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);
		String openTime = appendTime(mOpenHour, mOpenMin, mOpenSec);
		String closeTime = appendTime(mCloseHour, mCloseMin, mCloseSec);
		mStartTimeView.setText(startTime);
		mEndTimerView.setText(endTime);
		mOpenTimeView.setText(openTime);
		mCloseTimeView.setText(closeTime);
		
		// With no day selected, the summary uses the template without a day list.
		if(mWeekList.isEmpty()){
			mTimerValueText.setText(getString(R.string.str_appliances_cycle_on_and_off_from_to, startTime, endTime, openTime, closeTime));
			return;
		}
			
		// Only seven distinct days fit in the list, so a size of 7 means every day.
		if(mWeekList.size() == 7){
			mTimerValueText.setText(getString(R.string.str_appliances_cycle_day_on_and_off_from_to, startTime, endTime, openTime, closeTime));
			return;
		}
		
		// Exactly days 1 to 5 are summarised as a range rather than listed one by one.
		if(mWeekList.size() == 5 && (mWeekList.contains(1) && mWeekList.contains(2)
										&& mWeekList.contains(3) && mWeekList.contains(4) 
										&& mWeekList.contains(5))){
			weekButBuffer.append(getString(R.string.str_common_monday));
			weekButBuffer.append(getString(R.string.str_appliances_security_to));
			weekButBuffer.append(getString(R.string.str_common_friday));
			final String week = weekButBuffer.toString();
			mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, week, startTime, endTime, openTime, closeTime));
			return;
		}
		
		
		// Each day name is followed by "、"; for example [1, 6] gives Monday、Saturday、 before the
		// last character is cut.
		for(int i = 0;i<mWeekList.size();i++){
			switch (mWeekList.get(i)) {
			case 1:
				weekButBuffer.append(getString(R.string.str_common_monday));
				break;
			case 2:
				weekButBuffer.append(getString(R.string.str_common_tuesday));
				break;
			case 3:
				weekButBuffer.append(getString(R.string.str_common_wednesday));
				break;
			case 4:
				weekButBuffer.append(getString(R.string.str_common_thursday));
				break;
			case 5:
				weekButBuffer.append(getString(R.string.str_common_friday));
				break;
			case 6:
				weekButBuffer.append(getString(R.string.str_common_saturday));
				break;
			case 7:
				weekButBuffer.append(getString(R.string.str_common_sunday));
				break;
			default:
				break;
			}
			weekButBuffer.append("、");
		}
		// The list is non-empty here, so there is always a trailing separator to drop.
		final String week = weekButBuffer.substring(0, weekButBuffer.length() - 1);
		mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, week, startTime, endTime, openTime, closeTime));
		
	}
	
	/**
	 * Formats a duration, for example 0, 1, 5 as 0h:01m:05s; the hour has no padding.
	 */
	private String appendTime(int hour, int min, int second){
		return String.format("%dh:%02dm:%02ds", hour, min, second);
	}
	
	/**
	 * Resizes the window to BLSettings.P_WIDTH by P_HEIGHT each time the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Window dialogWindow = getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    lp.height = BLSettings.P_HEIGHT;
	    lp.width = BLSettings.P_WIDTH;
	    dialogWindow.setAttributes(lp);
	}
	
	/**
	 * A touch outside the body layout leaves through back(), and the event is still passed to the
	 * superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inRangeOfView(mAlertBodyLayout, event)) {
			back();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Reads the device's cycle task in the background behind a progress dialog and, on success,
	 * converts it into the activity's phone-local fields.
	 */
	private class QueryDeviceCycleTask extends AsyncTask<Void, Void, BLStdControlResult>{

		BLProgressDialog 	blProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetCycleActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			return BLSmartPlugUtils.getCycleTask(mDeviceInfo);
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			// A null result is reported as a network error, and a failed one by the message for
			// its status code; in both cases the fields keep their defaults.
			if(result == null){
				BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, R.string.str_err_network);
			}else if(!result.succeed()){
				BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetCycleActivity.this, result.getStatus()));
			}else{
				// If parsing gives null, the views below are still refreshed from the current
				// fields.
				BLSPCycleTaskInfo randTaskInfo = BLDevCtrDataUtils.cycleTaskParse(result.getData());
				if(randTaskInfo != null){
					mIsEnable = randTaskInfo.isEnable();
					int diffDay = 0;
					// A missing start time, or the literal text "null", skips the conversion and
					// leaves diffDay at 0.
					if(randTaskInfo.getStarttime() != null && !randTaskInfo.getStarttime().equals("null")){
						Date starDate = BLDateUtils.strToDate(randTaskInfo.getStarttime(), "HHmmss");
						long starDateTime = BLDateUtils.dateToMillis(starDate.getHours(), starDate.getMinutes(), starDate.getSeconds());
						// Subtracting the device's time difference turns device time into phone
						// time; the Date built from the result gives the local hour, minute and
						// second.
						starDateTime = starDateTime - mDeviceInfo.getTimeDiff();
						starDate = new Date(starDateTime);
						mStartHour = starDate.getHours();
						mStartMin = starDate.getMinutes();
						mStartSec = starDate.getSeconds();
						// The day shift between device and phone start times is later applied in
						// reverse (-diffDay) to the repeat days; only the start time affects it.
						diffDay = BLDateUtils.getDiffDay(starDateTime + mDeviceInfo.getTimeDiff(), starDateTime);
					}
		
					if(randTaskInfo.getEndtime() != null && !randTaskInfo.getEndtime().equals("null")){
						Date starDate = BLDateUtils.strToDate(randTaskInfo.getEndtime(), "HHmmss");
						long starDateTime = BLDateUtils.dateToMillis(starDate.getHours(), starDate.getMinutes(), starDate.getSeconds());
						starDateTime = starDateTime - mDeviceInfo.getTimeDiff();
						starDate = new Date(starDateTime);
						mEndHour = starDate.getHours();
						mEndMin = starDate.getMinutes();
						mEndSec = starDate.getSeconds();
					}
					mWeekList.clear();
					// The device's repeat days are shifted into phone-local weekdays before they
					// replace the selection.
					mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(),-diffDay));
					// Splits the stored seconds into parts; for example an onsec of 65 gives 0h,
					// 1m, 5s.
					mOpenHour = randTaskInfo.getOnsec() / 3600;
					mOpenMin = randTaskInfo.getOnsec() % 3600 / 60;
					mOpenSec = randTaskInfo.getOnsec() % 60;
					mCloseHour = randTaskInfo.getOffsec() / 3600;
					mCloseMin = randTaskInfo.getOffsec() % 3600 / 60;
					mCloseSec = randTaskInfo.getOffsec() % 60;
				}

				// initView applies the loaded flag, initPicker reloads the active pickers from the
				// new fields, and refreshDateView redraws the labels.
				initView();
				initPicker();
				refreshDateView();
			}
		}
	}
	
	/**
	 * Converts the edited fields to device time, sends the task to the device behind a progress
	 * dialog, and closes with RESULT_OK on success.
	 */
	private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult>{

		BLProgressDialog 	blProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetCycleActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(Void... params) {
			BLSPCycleTaskInfo cycleTaskInfo = new BLSPCycleTaskInfo();
			// Adding the time difference turns the phone-local start and end into device time, the
			// reverse of the query.
			long starTimeDate = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec);
			starTimeDate = starTimeDate + mDeviceInfo.getTimeDiff();
			long endTimeDate = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec);
			endTimeDate = endTimeDate + mDeviceInfo.getTimeDiff();
			
			Date date = new Date(starTimeDate);
			Date dateEnd = new Date(endTimeDate);
			String starTime = BLDateUtils.formatDate(date.getHours(), date.getMinutes(), date.getSeconds());
			String endTime = BLDateUtils.formatDate(dateEnd.getHours(), dateEnd.getMinutes(), dateEnd.getSeconds());
			cycleTaskInfo.setEnable(mIsEnable);
			cycleTaskInfo.setEndtime(endTime);
			cycleTaskInfo.setStarttime(starTime);
			// Durations are sent as total seconds; for example 0h:01m:05s becomes 65.
			cycleTaskInfo.setOnsec(mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec);
			cycleTaskInfo.setOffsec(mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec);
			// The day shift between the device-time start and the phone-local start moves each
			// selected weekday to the device's calendar day.
			final int diffDay = BLDateUtils.getDiffDay(starTimeDate, starTimeDate - mDeviceInfo.getTimeDiff());
			cycleTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList,diffDay));
			return BLSmartPlugUtils.setCycleTask(mDeviceInfo, cycleTaskInfo);
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			if(result == null){
				BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, R.string.str_err_network);
			}else if(!result.succeed()){
				BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetCycleActivity.this, result.getStatus()));
			}else{
				// Only a successful save sets RESULT_OK and closes the screen; failures stay on
				// the screen with a toast.
				AlertShortcutSetCycleActivity.this.setResult(RESULT_OK);
				AlertShortcutSetCycleActivity.this.finish();
			}
		}
	}
}
