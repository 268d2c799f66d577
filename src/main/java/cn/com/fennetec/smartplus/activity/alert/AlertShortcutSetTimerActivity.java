/*
 * Lets the user pick a date, a time to the second and an on or off action for one timed task on a
 * smart plug, inside a fixed-size dialog window. When a device is passed in, onCreate starts a
 * background query of the device's timer list. On success, the entry at index 1 sets the shared
 * fields (date, time, switch state, armed flag), and initPacker then pushes those fields into the
 * pickers and attaches their listeners. The pickers, buttons and save task all read and write the
 * same fields. Finish writes the whole list back with index 1 replaced by the edited task.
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
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertShortcutSetTimerActivity extends BaseActivity {

    /**
     * Whether the timer is armed; when false the pickers and switch button are dimmed and
     * disabled, and the saved task has both enable flags false.
     */
    private boolean mIsEnable = true;

    private Button mTimerEnableButton;
    
    private Button mSwitchButton;

    /**
     * mMonth is 1-based, unlike DatePicker's 0-based month, so it is converted whenever it is
     * passed to or read from the picker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;

    private DatePicker mDatePicker;
    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;
    private TextView mTimerValueText;

    private BLModuleInfo mBlModuleInfo;
    private BLDeviceInfo mDeviceInfo;

    /**
     * 1 means switch the plug on at the chosen time, 0 means switch it off; it starts at 0.
     */
    private int mSwitchState;

    private Button mFinishButton;

    private LinearLayout mAlertBodyLayout;

    /**
     * Timer entries as read from the device; index 1 is the slot this screen edits, and the other
     * entries are written back as they were loaded.
     */
    private List<BLSPTimerTaskInfo> mTimerList = new ArrayList<BLSPTimerTaskInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_time_layout);
        // Either extra may be absent; with no device the query never runs and Finish does nothing.
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();
        init();
        setListener();
        initView();
        if (mDeviceInfo != null) {
          // The query's onPostExecute calls initPacker, so the pickers get their values and
          // listeners only once this task completes.
          new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void findView(){
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mTimerEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchButton = (Button) findViewById(R.id.btn_device_state);
        mFinishButton = (Button) findViewById(R.id.btn_finish);

        mTimerValueText = (TextView) findViewById(R.id.date_textview);
        mDatePicker = (DatePicker) findViewById(R.id.data_picker);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);

    }

    /**
     * Sets the seconds picker to 0-59 with two-digit labels and defaults the target to five
     * minutes from now; at 23:57 the minute becomes 62, then 2, and the hour wraps from 24 to 0,
     * giving 00:02 with the same day.
     */
    private void init(){
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d",value);
            }
        });

        mYear = BLDateUtils.getCurrrentYear();
        mMonth = BLDateUtils.getCurrrentMonth() + 1;
        mDay = BLDateUtils.getCurrrentDay();
        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin() + 5;
        if (mMin >= 60) {
          mMin -= 60;
          mHour++;
          if (mHour > 23) {
            mHour = 0;
          }
        }
        mSec = BLDateUtils.getCurrrentSeconds();

        // Stops the picker's inner text field from taking focus, so seconds can only be changed by
        // scrolling.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    private void setListener(){
        mTimerEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flipping the armed flag needs the full initView pass, because it changes the
                // alpha and enabled state of every control.
                mIsEnable = !mIsEnable;
                initView();
            }
        });

        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Only the action is toggled here, so only this button's background and the
                // summary text need refreshing.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
                refreshTimeText();
            }
        });

        mFinishButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mDeviceInfo != null) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

    }

    /**
     * Copies the current fields into the three pickers and installs listeners that write each
     * change back into the fields and refresh the summary text.
     */
    private void initPacker(){
        mDatePicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                mYear = year;
                // The picker reports March as 2, which is stored as 3.
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                refreshTimeText();
            }
        });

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

    /**
     * Applies mIsEnable and mSwitchState to the buttons and pickers; it is called on create, on
     * each armed toggle and after a successful query.
     */
    private void initView(){

        mTimerEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);

        refreshTimeText();

        mDatePicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSwitchButton.setAlpha(mIsEnable ? 1.0f : 0.5f);

        mDatePicker.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mSwitchButton.setEnabled(mIsEnable);

    }

    /**
     * Fills the date resource with year, month, day, the time padded to two digits (9, 5, 7
     * becomes 09:05:07) and the localized open or close word.
     */
    private void refreshTimeText(){

        mTimerValueText.setText(getString(R.string.str_appliances_timing_date,
                mYear,
                mMonth,
                mDay,
                String.format("%02d:%02d:%02d",mHour, mMin, mSec),
                getString(mSwitchState == 1 ? R.string.str_scene_batch_switch_open
                        : R.string.str_scene_batch_switch_close)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the window always returns to the fixed size given in
        // BLSettings.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen through back(), and the event is still
        // passed on to the superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, builds the timer list from the fields, sends it to the device and
     * closes the screen on success.
     */
    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetTimerActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // Works on a copy, so mTimerList keeps the entries as they were loaded.
            List<BLSPTimerTaskInfo> timerTaskInfos = new ArrayList<>();
            timerTaskInfos.addAll(mTimerList);

            // Adds the device time difference to the local picker time; the query result has the
            // same difference subtracted, so a saved time reads back unchanged.
            long longTime = BLDateUtils.dateToMill(mYear, mMonth, mDay, mHour, mMin, mSec) + mDeviceInfo.getTimeDiff();
            String timeStr = BLDateUtils.formatDate(longTime);

            // With no entries on the device, a disabled placeholder is put at index 0, so the new
            // task lands at index 1.
            if (timerTaskInfos.isEmpty()) {
                BLSPTimerTaskInfo blspTimerTaskInfo = new BLSPTimerTaskInfo();
                blspTimerTaskInfo.setOffenable(false);
                blspTimerTaskInfo.setOfftime("null");
                blspTimerTaskInfo.setOnenable(false);
                blspTimerTaskInfo.setOntime("null");
                timerTaskInfos.add(blspTimerTaskInfo);
            }
            BLSPTimerTaskInfo newTaskInfo = new BLSPTimerTaskInfo();
            // Only the time for the chosen action is set; the other gets the literal "null", the
            // same marker the query treats as unset.
            newTaskInfo.setOfftime(mSwitchState == 0 ? timeStr : ("null"));
            newTaskInfo.setOntime(mSwitchState == 1 ? timeStr : ("null"));
            // When disarmed, the time is still saved but both flags are false, so a later query
            // restores the time with mIsEnable false.
            if (!mIsEnable) {
              newTaskInfo.setOffenable(false);
              newTaskInfo.setOnenable(false);
            } else {
              newTaskInfo.setOffenable(mSwitchState == 0 ? true : false);
              newTaskInfo.setOnenable(mSwitchState == 1 ? true : false);
            }
            // An existing slot 1 is replaced; with exactly one entry the task is appended and
            // becomes index 1.
            if (timerTaskInfos.size() >= 2) {
                timerTaskInfos.set(1, newTaskInfo);
            } else {
                timerTaskInfos.add(newTaskInfo);
            }
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerTaskInfos);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // The progress dialog is dismissed in every case; a null result is shown as a network
            // error, a failed status as its mapped message, and success closes the screen.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetTimerActivity.this, result.getStatus()));
            } else {
                AlertShortcutSetTimerActivity.this.finish();
            }
        }

    }

    /**
     * Loads the device's timer entries in the background and copies the entry at index 1 into the
     * fields.
     */
    class QueryDeviceTimerTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetTimerActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            return BLSmartPlugUtils.getTimeTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetTimerActivity.this, result.getStatus()));
            } else {
                // The list is replaced on each successful query, so a later save starts from the
                // device's current entries.
                mTimerList.clear();
                mTimerList.addAll(BLDevCtrDataUtils.timerTaskParse(result.getData()));

                // Without an entry at index 1, the defaults from init stay in place.
                if (mTimerList.size() >= 2) {
                    // The task counts as armed if either the on flag or the off flag is set.
                    mIsEnable = mTimerList.get(1).isOnenable() || mTimerList.get(1).isOffenable();

                    String tempTimeStr = null;
                    // The on time wins when both are set; if neither is set, tempTimeStr stays
                    // null and the time fields keep their defaults.
                    if (mTimerList.get(1).getOntime() != null && !mTimerList.get(1).getOntime().equals(("null"))) {
                        tempTimeStr = mTimerList.get(1).getOntime();
                        mSwitchState = 1;
                    } else if (mTimerList.get(1).getOfftime() != null && !mTimerList.get(1).getOfftime().equals(("null"))) {
                        tempTimeStr = mTimerList.get(1).getOfftime();
                        mSwitchState = 0;
                    }

                    if (!TextUtils.isEmpty(tempTimeStr)) {

                        // The device time string is parsed and the device time difference
                        // subtracted; the Date getters count years from 1900 and months from 0,
                        // hence the +1900 and +1 (January gives 0 and is stored as 1).
                        long date = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", tempTimeStr) - mDeviceInfo.getTimeDiff();
                        Date time = new Date(date);
                        mYear = time.getYear() + 1900;
                        mMonth = time.getMonth() + 1;
                        mDay = time.getDate();
                        mHour = time.getHours();
                        mMin = time.getMinutes();
                        mSec = time.getSeconds();
                    }
                    initView();
                }
            }
            // Called whatever the outcome, so after an error the pickers are still bound and show
            // the default time.
            initPacker();
        }

    }

}
