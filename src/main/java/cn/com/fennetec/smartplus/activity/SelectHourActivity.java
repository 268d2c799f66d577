/*
 * Lets the user pick a start and an end time with one 24-hour TimePicker and returns both as
 * strings to the caller. The two strings arrive as intent extras and are shown in two text views.
 * Tapping a row sets mInSelectOnTime, highlights that row and loads its text into the picker.
 * Every picker change writes the new time into the selected row's text view, so those views hold
 * the current values. Save validates them with checkTimer and, if they pass, returns both under
 * the same extra keys with RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * 时间 选择设置
 */
public class SelectHourActivity extends TitleActivity {

	private String mStartTime;
	private String mEndTime;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private LinearLayout mStartTimeLayout;
	private LinearLayout mEndTimeLayout;
	private TimePicker mDatePicker;

	/**
	 * True while the picker edits the start row; it starts true because initView loads the start
	 * time into the picker.
	 */
	private boolean mInSelectOnTime = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_hour_selector);
		setBackWhiteVisible();
		setTitle(R.string.str_main_time_setting);

		// Either extra may be absent; initView then shows empty text, and its parse fails inside
		// the try, leaving the picker at its default.
		mStartTime = getIntent().getStringExtra("INTENT_START_TIME");
		mEndTime = getIntent().getStringExtra("INTENT_END_TIME");
		// findView must run first, because setListener and initView dereference the views it looks
		// up.
		findView();
		setListener();
		initView();
	}



	private void findView() {
		mStartTimeLayout = (LinearLayout) findViewById(R.id.set_start_time_layout);
		mEndTimeLayout = (LinearLayout) findViewById(R.id.set_end_time_layout);
		mStartTimeView = (TextView) findViewById(R.id.start_time);
		mEndTimeView = (TextView) findViewById(R.id.end_time);
		mDatePicker = (TimePicker) findViewById(R.id.data_picker);
	}


	private void setListener() {

		mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// Set before moving the picker, so any change events raised by
				// setCurrentHour/Minute below are written into the start row and not the end row.
				mInSelectOnTime = true;
				mStartTimeLayout.setBackgroundResource(R.drawable.white_selector);
				mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));
				
				try {
					// Text such as "08:30" splits into "08" and "30", giving hour 8 and minute 30;
					// empty or malformed text throws, and the catch moves the picker to 00:00,
					// which the change listener can then write into this row.
					String[] time = mStartTimeView.getText().toString().split(":");
					mDatePicker.setCurrentHour(Integer.parseInt(time[0]));
					mDatePicker.setCurrentMinute(Integer.parseInt(time[1]));
				} catch (Exception e) {
					mDatePicker.setCurrentHour(0);
					mDatePicker.setCurrentMinute(0);
				}
			}
		});

		mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				mInSelectOnTime = false;
				mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));
				mEndTimeLayout.setBackgroundResource(R.drawable.white_selector);
				
				try {
					// Same parsing as the start row; a failure moves the picker to 00:00 for the
					// end row.
					String[] time = mEndTimeView.getText().toString().split(":");
					mDatePicker.setCurrentHour(Integer.parseInt(time[0]));
					mDatePicker.setCurrentMinute(Integer.parseInt(time[1]));
				} catch (Exception e) {
					mDatePicker.setCurrentHour(0);
					mDatePicker.setCurrentMinute(0);
				}
			}
		});

		mDatePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The formatted value goes only to the row mInSelectOnTime marks, and Save later
				// reads that text back.
				if (mInSelectOnTime) mStartTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
				else mEndTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
			}
		});

		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {


			@Override
			public void doOnClick(View view) {
				// Reads the text views, not mStartTime/mEndTime, which keep only the values the
				// activity was opened with.
				String startTime = mStartTimeView.getText().toString();
				String endTime = mEndTimeView.getText().toString();

				// When the check fails, a toast has already been shown and the activity stays open
				// with no result set.
				if (checkTimer(startTime, endTime)) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_START_TIME", startTime);
					intent.putExtra("INTENT_END_TIME", endTime);
					setResult(RESULT_OK, intent);
					back();
				}
			}
		});
	}


	/**
	 * Runs the order check only when the INTENT_ACTION extra is true: start must be strictly
	 * earlier than end, in minutes since midnight. For example, 08:30 is 510 and 09:00 is 540, so
	 * that pair passes; equal times give 510 >= 510 and fail. When the extra is false or absent,
	 * every pair passes.
	 */
	private boolean checkTimer(String startTime, String endTime) {
		boolean mTimeerSelector = getIntent().getBooleanExtra("INTENT_ACTION", false);
		if (mTimeerSelector) {

			String[] startTimes = startTime.split(":");
			String[] endTimes = endTime.split(":");
			if (Integer.parseInt(startTimes[0]) * 60 + Integer.parseInt(startTimes[1]) >= Integer.parseInt(endTimes[0]) * 60 + Integer.parseInt(endTimes[1])) {
				BLCommonUtils.toastShow(SelectHourActivity.this, R.string.str_main_set_wrong_time);
				return false;
			}
		}
		return true;
	}

	private void initView() {
		// A 24-hour view makes the hour the picker reports (0–23) match the hour parsed from the
		// text.
		mDatePicker.setIs24HourView(true);
        // Blocks focus on the picker's inner fields, so values change only through the picker
        // itself.
        mDatePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		mStartTimeView.setText(mStartTime);
		mEndTimeView.setText(mEndTime);

		// The picker starts on the start time, matching mInSelectOnTime being true; a null or
		// malformed start only prints the stack trace.
		try {
			String[] startTimes = mStartTime.split(":");
			mDatePicker.setCurrentHour(Integer.parseInt(startTimes[0]));
			mDatePicker.setCurrentMinute(Integer.parseInt(startTimes[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}
