/*
 * Lets the user pick a time of day and, unless in delay mode, a set of weekdays, then returns them
 * to the caller as an activity result. onCreate reads the mode flag, the starting hour and minute
 * and the week list from the intent. It then wires the listeners, pins the window to the bottom
 * and fills the views. The week list is edited in SelectWeeksActivity and comes back through
 * onActivityResult. The hint line is rebuilt on every picker change, either as a delay text or as
 * the week label followed by the formatted time. Confirming returns the weeks under INTENT_ARRAY
 * and the hour and minute under INTENT_CROP_X and INTENT_CROP_Y.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.SelectWeeksActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;

public class RMPeriodTimeSelectActivity extends BaseActivity {
    private LinearLayout mTimeSelectLayout;
    private TextView mWeekView, mTimeHintView;
    private Button mCancelBtn, mSureBtn;
    private TimePicker mBLDatePicker;
    /**
     * Starting time from the caller. After startup the picker holds the value that is returned on
     * confirm, not these fields.
     */
    private int mHour, mMin;
    /**
     * Selected weekdays. The list is replaced by the one SelectWeeksActivity returns and is sent
     * back unchanged on confirm.
     */
    private ArrayList<Integer> mWeeks = new ArrayList<Integer>();
    /**
     * When true, the weeks row is hidden, 00:00 is not allowed and the hint shows a delay string
     * instead of a weekday time.
     */
    private boolean mIsSetDelayTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_period_time_select_layout);
        mIsSetDelayTask = getIntent().getBooleanExtra(
                "INTENT_ACTION", false);
        mHour = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mMin = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mWeeks = getIntent().getIntegerArrayListExtra("INTENT_ARRAY");
        findView();
        // Listeners are attached before initView sets the picker, so those first setCurrentHour
        // and setCurrentMinute calls can already fire onTimeChanged.
        setListener();
        init();
        initView();
    }

    private void findView() {
        mTimeSelectLayout = (LinearLayout) findViewById(R.id.btn_time);
        mWeekView = (TextView) findViewById(R.id.week_view);
        mTimeHintView = (TextView) findViewById(R.id.time_hint_view);
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mSureBtn = (Button) findViewById(R.id.btn_sure);
        mBLDatePicker =  (TimePicker) findViewById(R.id.data_picker);
    }

    private void setListener() {
        mTimeSelectLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ARRAY", mWeeks);
                intent.setClass(RMPeriodTimeSelectActivity.this,
                        SelectWeeksActivity.class);
                // Request code 5 is the value onActivityResult checks for.
                startActivityForResult(intent, 5);
            }
        });
        mCancelBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        mSureBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ARRAY", mWeeks);
                // Hour and minute are read from the picker at the moment of confirming, not from
                // mHour and mMin.
                intent.putExtra("INTENT_CROP_X",
                        mBLDatePicker.getCurrentHour());
                intent.putExtra("INTENT_CROP_Y",
                        mBLDatePicker.getCurrentMinute());
                setResult(Activity.RESULT_OK, intent);
                back();
            }
        });
        mBLDatePicker.setOnTimeChangedListener(new OnTimeChangedListener(){

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                
                // A zero delay is not allowed: when the picker reaches 00:00 in delay mode, it is
                // moved to 00:01.
                if (mIsSetDelayTask && hourOfDay == 0 && minute == 0) {
                    mBLDatePicker.setCurrentHour(0);
                    mBLDatePicker.setCurrentMinute(1);
                }
                if (mIsSetDelayTask) {
                    mTimeHintView.setText(getString(R.string.str_devices_delay,
                            hourOfDay, minute));
                } else {
                    mTimeHintView
                            .setText(mWeekView.getText().toString()
                                    + " "
                                    + BLDateUtils
                                            .toTime(hourOfDay, minute));
                }
                
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. Any reply whose data carries a non-null week list
        // replaces mWeeks and refreshes the label.
        if (requestCode == 5 && data != null) {
            ArrayList<Integer> weeks = data
                    .getIntegerArrayListExtra("INTENT_ARRAY");
            if (weeks != null) {
                this.mWeeks = weeks;
                mWeekView.setText(BLDateUtils.weeksDateString(this,
                        mWeeks));
            }
        }
    }

    private void init() {

        Window window = getWindow();
        LayoutParams params = window.getAttributes();
        // The window is given the configured width and BOTTOM gravity, and
        // onWindowAttributesChanged applies the changed parameters.
        params.width = BLSettings.P_WIDTH;
        params.x = 0;
        params.y = -1000;
        params.gravity = Gravity.BOTTOM;
        this.onWindowAttributesChanged(params);
        
        mBLDatePicker.setIs24HourView(true);
        // Blocking descendant focus keeps the picker's inner fields from taking focus, so the time
        // is changed by scrolling rather than typing.
        mBLDatePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // Delay mode has no weekday choice, so the row that opens SelectWeeksActivity is hidden.
        mTimeSelectLayout.setVisibility(mIsSetDelayTask ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs findView and init to have run first. In weekday mode the hint is built from the week
     * label set just above, followed by the time formatted by BLDateUtils.toTime.
     */
    private void initView() {

        mWeekView.setText(BLDateUtils.weeksDateString(this, mWeeks));
        mBLDatePicker.setCurrentHour(mHour);
        mBLDatePicker.setCurrentMinute(mMin);

        if (mIsSetDelayTask) {
            mTimeHintView.setText(getString(R.string.str_devices_delay,
                    mHour, mMin));
        } else {
            mTimeHintView.setText(mWeekView.getText().toString() + " "
                    + BLDateUtils.toTime(mHour, mMin));
        }
    }

}
