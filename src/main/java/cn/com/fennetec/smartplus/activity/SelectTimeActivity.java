/*
 * Edits a start–end time range passed as one "HH:mm-HH:mm" string in the INTENT_TASK extra and
 * returns it in the same extra when the activity is left. Hour and minute for both ends live in
 * four int fields. The single picker edits whichever end mSelectType names, and mTimeRunnerTask
 * copies its value into those fields after a 300 ms delay through mTimeHandler. initView only
 * renders the fields into the two text views. Switching rows and back() both run any pending task
 * at once first, so the last edit is kept; back() always sets RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class SelectTimeActivity extends TitleActivity {

	/**
	 * SELECT_START or SELECT_EDN; it starts on the start row because init loads the start time
	 * into the picker.
	 */
	private int mSelectType = 0;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	private LinearLayout mSetEndTimeLayout;
	private LinearLayout mSetStartTimeLayout;
	private TimePicker mTimePicker;
	/**
	 * These default to 0, so any field the intent parse does not reach shows as 00.
	 */
	private int mStartHour;
	private int mStartMin;
	private int mEndHour;
	private int mEndMin;
	private static final int SELECT_START = 0;
	private static final int SELECT_EDN = 1;
	/**
	 * Created while the activity is constructed on the main thread, so the delayed task runs on
	 * the UI thread and may touch views.
	 */
	Handler mTimeHandler = new Handler();

	/**
	 * Copies the picker into the active row's fields, then redraws both labels. It runs either
	 * from the handler after the delay or directly as a flush.
	 */
	Runnable mTimeRunnerTask = new Runnable() {
		@Override
		public void run() {
			if (mSelectType == SELECT_START) {
				mStartHour = mTimePicker.getCurrentHour();
				mStartMin = mTimePicker.getCurrentMinute();
			} else {
				mEndHour = mTimePicker.getCurrentHour();
				mEndMin = mTimePicker.getCurrentMinute();
			}
			initView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_time_layout);
		setBackWhiteVisible();

		findView();
		setListener();
		init();
		initView();
	}

	private void findView() {
		mStartTimeView = (TextView) findViewById(R.id.start_time);
		mEndTimeView = (TextView) findViewById(R.id.end_time);
		mSetStartTimeLayout = (LinearLayout) findViewById(R.id.set_starttime_layout);
		mSetEndTimeLayout = (LinearLayout) findViewById(R.id.set_endtime_layout);
		mTimePicker = (TimePicker) findViewById(R.id.timer_picker);
	}

	private void setListener() {
		mSetStartTimeLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				setSelectTime(SELECT_START);
			}
		});

		mSetEndTimeLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				setSelectTime(SELECT_EDN);
			}
		});

		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Debounce: store the picked time only after the picker settles
				mTimeHandler.removeCallbacks(mTimeRunnerTask);
				// Each change restarts the 300 ms wait; scrolling through several minutes within
				// that time runs the task once, with the final value.
				mTimeHandler.postDelayed(mTimeRunnerTask, 300);
			}
		});
	}

	/**
	 * Reselecting the active row does nothing. Switching first stores any pending edit of the
	 * active row, then updates mSelectType, then loads
	 * that row's stored time into the picker; the resulting change event saves that same time
	 * back, so the other row's values stay as they were.
	 */
	private void setSelectTime(int type) {
		if (mSelectType != type) {
			// Cancelling before the direct run means the flush happens exactly once, now, while
			// mSelectType still names the row being left.
			mTimeHandler.removeCallbacks(mTimeRunnerTask);
			mTimeRunnerTask.run();
			if (type == SELECT_START) {
				mSetStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
				mSetEndTimeLayout.setBackgroundColor(Color.WHITE);
			} else {
				mSetStartTimeLayout.setBackgroundColor(Color.WHITE);
				mSetEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
			}
			// Must change before setCurrentHour/Minute, so the change events those calls raise are
			// credited to the newly selected row.
			mSelectType = type;
			mTimePicker.setCurrentHour(type == SELECT_START ? mStartHour : mEndHour);
			mTimePicker.setCurrentMinute(type == SELECT_START ? mStartMin : mEndMin);
		}
	}


	private void init() {
		try {
			// For example, "08:30-17:45" splits into "08:30" and "17:45", giving 8, 30, 17 and 45.
			// A null extra or a missing part throws and is ignored; fields parsed before the
			// failure keep their values.
			String[] times = getIntent().getStringExtra("INTENT_TASK").split("-");
			String[] starttimes = times[0].split(":");
			String[] endtimes = times[1].split(":");

			mStartHour = Integer.parseInt(starttimes[0]);
			mStartMin = Integer.parseInt(starttimes[1]);
			mEndHour = Integer.parseInt(endtimes[0]);
			mEndMin = Integer.parseInt(endtimes[1]);
		} catch (Exception e) {

		}
		// Blocks focus on the inner fields and uses 0–23 hours, matching the stored int values.
		mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(mStartHour);
		mTimePicker.setCurrentMinute(mStartMin);
		String title = getIntent().getStringExtra("INTENT_NAME");
		setTitle(title);
	}

	private void initView() {
		// %02d pads each value, so hour 8 and minute 5 show as "08:05".
		mStartTimeView.setText(String.format("%02d:%02d",mStartHour,mStartMin));
		mEndTimeView.setText(String.format("%02d:%02d",mEndHour,mEndMin));
	}

	@Override
	protected void back() {
		// Flushes a pending edit made less than 300 ms before leaving, so it is not lost. The
		// range is returned as it is, for example "08:30-17:45", without comparing start and end.
		mTimeHandler.removeCallbacks(mTimeRunnerTask);
		mTimeRunnerTask.run();
		Intent intent = new Intent();
		intent.putExtra("INTENT_TASK", String.format("%02d:%02d-%02d:%02d",mStartHour,mStartMin,mEndHour,mEndMin));
		setResult(RESULT_OK, intent);
		super.back();
	}

}
