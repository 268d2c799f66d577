/*
 * Lets the user create or edit one timer task of a device, choosing a date, a time to the second,
 * whether the task switches the device on or off, and whether the task is enabled. The task list,
 * the edited task, its position and the device come in through the intent. The picker listeners
 * write into the year-to-second fields, and every change redraws a summary line. On finish, a
 * background task converts the chosen local time to device time, builds the full task list, sends
 * it to the device, and closes the activity with RESULT_OK on success.
 */
package cn.com.fennetec.smartplus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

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
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertEditTimerTaskActivity extends BaseActivity {
    private Button mTimerEnableButton;
    private Button mSwitchButton;
    private Button mFinishButton;
    private DatePicker mDatePicker;
    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;
    private TextView mTimerValueText;
    private LinearLayout mAlertBodyLayout;


    /**
     * Starts true and is flipped by the enable button. When false, the task is still saved with
     * its time but with both enable flags cleared.
     */
    private boolean mIsEnable = true;
    /**
     * 1 means the task sets the on-time and 0 means it sets the off-time. A new task starts at 0.
     */
    private int mSwitchState;
    private int mYear;
    /**
     * Holds a 1-based month (January is 1); the pickers and the Date calls convert to and from
     * 0-based.
     */
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;
    /**
     * Defaults to -1 when the extra is absent. It is read only when an existing task is being
     * edited, to replace that entry in the list.
     */
    private int mTaskPosition;
    private BLDeviceInfo mDeviceInfo;
    private List<BLSPTimerTaskInfo> mTimerList = new ArrayList<>();

    private BLSPTimerTaskInfo mBlspTimerTaskInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_time_layout);
        mTimerList = (List<BLSPTimerTaskInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mTaskPosition = getIntent().getIntExtra("INTENT_ACTION", -1);

        mBlspTimerTaskInfo = (BLSPTimerTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // Order matters: the views must be found before init and setListener touch them. initTimer
        // runs last because it overwrites the default time fields and only then loads them into
        // the pickers.
        findView();

        init();

        setListener();

        initView();

        initTimer();
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mTimerEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchButton = (Button) findViewById(R.id.btn_device_state);
        mFinishButton = (Button) findViewById(R.id.btn_finish);
        mTimerValueText = (TextView) findViewById(R.id.date_textview);

        mDatePicker = (DatePicker) findViewById(R.id.data_picker);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
    }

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
        // The default time is the current time plus five minutes.
        mYear = BLDateUtils.getCurrrentYear();
        mMonth = BLDateUtils.getCurrrentMonth() + 1;
        mDay = BLDateUtils.getCurrrentDay();
        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin() + 5;
        mSec = BLDateUtils.getCurrrentSeconds();
        // Carries minute overflow into the hour. For example, 23:58 gives mMin 63, which becomes 3
        // with mHour 24 wrapped to 0, so the result is 00:03 with the date fields left unchanged.
        if (mMin >= 60) {
            mMin -= 60;
            ++mHour;
            if (mHour > 23) {
                mHour = 0;
            }
        }
        // Keeps the picker's text field from taking focus, so the seconds change only by scrolling
        // or tapping.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void setListener() {
        mTimerEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsEnable = !mIsEnable;
                initView();
            }
        });

        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mSwitchState = (mSwitchState == 0) ? 1 : 0;
                mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
                refreshTimeText();

            }
        });

        mFinishButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The device info is required because both the time offset and the send use it.
                if (mDeviceInfo != null && checkTime()) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    /**
     * Returns true only when the chosen time is strictly later than now, and shows a toast
     * otherwise.
     */
    private boolean checkTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date();
        // Both times go through the same second-precision format and are parsed back, which drops
        // the milliseconds of now. For example, now 12:00:00.700 against a set time of 12:00:00
        // compares as equal and is rejected.
        String nowTime = df.format(nowDate);

        // The Date constructor takes the year minus 1900 and a 0-based month, and reads them in
        // the local time zone.
        Date setDate = new Date(mYear - 1900, mMonth - 1, mDay, mHour, mMin, mSec);
        String setTime = df.format(setDate);
        boolean flag = false;
        try {
            Date now = df.parse(nowTime);
            Date set = df.parse(setTime);
            // An equal time counts as not in the future. If parsing throws, flag stays false and
            // the same toast is shown.
            if (now.getTime() >= set.getTime()) {
                flag = false;
            } else {
                flag = true;
            }
        } catch (Exception e) {

        }

        if (!flag) {
            BLCommonUtils.toastShow(this, getString(R.string.str_appliances_add_delay_at_time_error));
        }
        return flag;
    }

    private void initPacker() {
        // DatePicker uses 0-based months, hence the minus one here and the plus one in the
        // listener.
        mDatePicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                refreshTimeText();
            }
        });

        // TimePicker takes hours in 0–23 form, which matches how mHour is stored.
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMin = minute;
                refreshTimeText();
            }
        });

        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSec = newVal;
                refreshTimeText();
            }
        });
    }

    private void initTimer() {

        // Runs only when an existing task was passed in; otherwise the default
        // now-plus-five-minutes values remain.
        if (mBlspTimerTaskInfo != null) {
            mIsEnable = mBlspTimerTaskInfo.isOnenable() || mBlspTimerTaskInfo.isOffenable();
            String time = null;
            // The literal string "null" marks an unset time, which is what SaveTimerTask writes.
            // When both times are set, the on-time wins and the switch state becomes 1.
            if (mBlspTimerTaskInfo.getOntime() != null && !mBlspTimerTaskInfo.getOntime().equals("null")) {
                time = mBlspTimerTaskInfo.getOntime();
                mSwitchState = 1;
            } else if (mBlspTimerTaskInfo.getOfftime() != null && !mBlspTimerTaskInfo.getOfftime().equals("null")) {
                time = mBlspTimerTaskInfo.getOfftime();
                mSwitchState = 0;
            }
            if (!TextUtils.isEmpty(time)) {
                // The stored string is in device time, so the device's time difference is
                // subtracted to get local time. SaveTimerTask adds the same difference back, so a
                // load followed by a save keeps the same instant.
                long onTime = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", time) - mDeviceInfo.getTimeDiff();
                Date date = new Date(onTime);
                mYear = date.getYear() + 1900;
                mMonth = date.getMonth() + 1;
                mDay = date.getDate();
                mHour = date.getHours();
                mMin = date.getMinutes();
                mSec = date.getSeconds();
            }
            // Redraws the buttons and the summary line because mIsEnable and mSwitchState may have
            // changed above.
            initView();
        }
        initPacker();
    }

    /**
     * When the task is disabled, the pickers and the on/off button are dimmed to half alpha and
     * disabled. The enable button itself stays active so the task can be turned back on.
     */
    private void initView() {
        mTimerEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchButton.setBackgroundResource(mSwitchState != 1 ? R.drawable.switch_off : R.drawable.switch_on);
        refreshTimeText();

        mDatePicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSwitchButton.setAlpha(!mIsEnable ? 0.5f : 1.0f);
        mDatePicker.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mSwitchButton.setEnabled(mIsEnable);
    }

    private void refreshTimeText() {
        // Shows year, month and day, the time padded as HH:mm:ss (for example 9:5:3 becomes
        // 09:05:03), and the open or close word for the switch state.
        mTimerValueText.setText(getString(R.string.str_appliances_timing_date, mYear, mMonth, mDay,
                String.format("%02d:%02d:%02d", mHour, mMin, mSec), getString(mSwitchState == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Resizes the window to the fixed width and height from BLSettings.
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that falls outside the body layout closes the screen through back().
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, builds and sends the updated task list off the UI thread, then
     * reports the outcome.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditTimerTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... voids) {
            // New tasks are appended to this copy of the list rather than to the list received
            // from the intent.
            List<BLSPTimerTaskInfo> timerList = new ArrayList<>();
            timerList.addAll(mTimerList);
            // With an empty list, a disabled placeholder entry with both times set to "null" is
            // inserted first. A new task then lands at index 1, giving two entries in total.
            if (timerList.isEmpty()) {
                BLSPTimerTaskInfo blspTimerTaskInfo = new BLSPTimerTaskInfo();
                blspTimerTaskInfo.setOffenable(false);
                blspTimerTaskInfo.setOfftime("null");
                blspTimerTaskInfo.setOnenable(false);
                blspTimerTaskInfo.setOntime("null");
                timerList.add(blspTimerTaskInfo);
            }
            // Converts the chosen local time to device time by adding the device's time
            // difference, which is the inverse of the step in initTimer.
            long serverTime = BLDateUtils.dateToMill(mYear, (mMonth), mDay, mHour, mMin, mSec) + mDeviceInfo.getTimeDiff();
            String dateString = BLDateUtils.formatDate(serverTime);
            BLSPTimerTaskInfo newTaskInfo;
            if (mBlspTimerTaskInfo == null) {
                newTaskInfo = new BLSPTimerTaskInfo();
                timerList.add(newTaskInfo);
            } else {
                newTaskInfo = mBlspTimerTaskInfo;
                // In edit mode, the passed task object is updated in place and written back at its
                // original position.
                timerList.set(mTaskPosition, newTaskInfo);
            }
            // Only one of the two times carries the date; the other gets "null". For example, with
            // switch state 1 the on-time holds the date and the off-time holds "null".
            newTaskInfo.setOfftime(mSwitchState == 0 ? dateString : "null");
            newTaskInfo.setOntime(mSwitchState == 1 ? dateString : "null");

            // When enabled, only the flag matching the switch state is set. When disabled, both
            // flags are false, but the time is still stored.
            if (!mIsEnable) {
                newTaskInfo.setOffenable(false);
                newTaskInfo.setOnenable(false);
            } else {
                newTaskInfo.setOffenable(mSwitchState == 0);
                newTaskInfo.setOnenable(mSwitchState == 1);
            }

            // Sends the whole list, not just the edited task.
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result shows the generic network error, and a failed status shows the message
            // for its code. Only success sets RESULT_OK and closes the activity.
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditTimerTaskActivity.this, R.string.str_err_network);
            } else {
                if (!result.succeed()) {
                    BLCommonUtils.toastShow(AlertEditTimerTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertEditTimerTaskActivity.this, result.getStatus()));
                } else {
                    AlertEditTimerTaskActivity.this.setResult(RESULT_OK, null);
                    AlertEditTimerTaskActivity.this.finish();
                }
            }
        }
    }


}
