/*
 * Activity for editing one repeating on/off timer of a plug device. It reads the device and module
 * from the intent, builds the view, and, if a device was passed, fetches the device's period-task
 * list in the background. The first task is loaded into the shared fields: its time is shifted
 * from device clock to phone clock and its weekdays are shifted by the resulting day change. The
 * toggles, pickers and weekday views edit those same fields, and initView, refreshDataView and
 * refreshWeekView redraw from them. Submit shifts the time back to device clock, puts the task in
 * slot 0 of a copy of the fetched list, and sends the whole list.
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
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the seven weekday views only; the other buttons get their own
 * OnSingleClickListener instances.
 */
public class AlertShortcutSetRepeatActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mAlertBodyLayout;
    private LinearLayout mSecondPickerLayout;
    private Button mEnableButton;
    private Button mSwitchStateButton;
    private Button mSubmitButton;
    private TextView mWeek1View;
    private TextView mWeek2View;
    private TextView mWeek3View;
    private TextView mWeek4View;
    private TextView mWeek5View;
    private TextView mWeek6View;
    private TextView mWeek7View;

    private TextView mDateTextView;
    private TextView mWeekTextView;
    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;

    /**
     * When false, initView disables the switch button, pickers and weekday views. It starts true
     * until a fetched task overwrites it.
     */
    private boolean mIsEnable = true;
    /**
     * Weekday numbers 1 to 7, taken from the view tags and kept in phone time; an empty list is
     * shown as "execute only once".
     */
    private ArrayList<Integer> mWeekList = new ArrayList<Integer>();
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mBlModuleInfo;

    /**
     * Task list as read from the device. Only index 0 is edited, and the other entries are sent
     * back unchanged on save.
     */
    private List<BLSPPeriodTaskInfo> mPeriodList = new ArrayList<BLSPPeriodTaskInfo>();

    /**
     * Hour, minute and second are held in phone local time and converted to device time only
     * inside SaveTimerTask.
     */
    private int mHour;
    private int mMin;
    private int mSec;

    private int mSwitchState;     //开关状态 0:关 1:开

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_repeat_layout);

        // Either extra may be missing. A null device skips both the query here and the save on
        // submit.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        findView();
        init();
        setListener();
        initPicker();
        initView();

        // Runs after the first initView, so the current phone time shows until the result arrives;
        // onPostExecute then redraws with the loaded values.
        if (null != mDeviceInfo)
            new QueryDeviceRepeatTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchStateButton = (Button) findViewById(R.id.btn_device_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);
        mDateTextView = (TextView) findViewById(R.id.date_textview);
        mWeekTextView = (TextView) findViewById(R.id.week_textview);

        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);

        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);

        mSecondPickerLayout = (LinearLayout) findViewById(R.id.second_picker_layout);

    }

    private void setListener() {
        mSwitchStateButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flips between 0 and 1; initView then redraws both switch backgrounds and the
                // date label's on/off text.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                initView();
            }
        });
        mEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsEnable = !mIsEnable;
                initView();
            }
        });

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
                if (null != mDeviceInfo)
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each weekday view's tag must be a numeric string matching the numbers refreshWeekView
        // checks. Because tag is an Integer, remove(tag) removes by value, not by index: with
        // [1,3], tapping tag 3 leaves [1].
        Integer tag = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(tag))
            mWeekList.remove(tag);
        else
            mWeekList.add(tag);

        refreshWeekView();

    }

    private void init() {
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);

        // Repeat interval of 100 ms while a picker arrow is held down.
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // Defaults come from the current phone clock and are replaced if the device returns a
        // task.
        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin();
        mSec = BLDateUtils.getCurrrentSeconds();
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    private void initPicker() {
        // The listener is detached while hour and minute are set. Otherwise the hour change would
        // copy the picker's old minute into mMin before setCurrentMinute reads it.
        mTimerPicker.setOnTimeChangedListener(null);
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);

        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                mHour = hour;
                mMin = minute;
                refreshDataView();
            }
        });

        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSec = newVal;
                refreshDataView();
            }
        });

    }


    /**
     * Applies mIsEnable and mSwitchState to every control. It is called after each toggle and
     * after the query result.
     */
    private void initView() {
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchStateButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
        refreshDataView();
        refreshWeekView();

        mSwitchStateButton.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);

        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);

        // Only the switch button and both pickers are dimmed to half alpha; the weekday views are
        // disabled but keep full alpha.
        mSwitchStateButton.setAlpha(mIsEnable ? 1f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1f : 0.5f);

    }

    private void refreshDataView() {
        // For 7:05:09 with mSwitchState 1 this gives "07:05:09" followed by the open string.
        String dateStr = String.format("%02d:%02d:%02d", mHour, mMin, mSec);
        mDateTextView.setText(dateStr + getString(mSwitchState == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close));
    }

    private void refreshWeekView() {
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));


        // Sorting happens after the colours are set, so weeksDateString receives ascending days:
        // tapping 5 then 2 yields [2,5].
        Collections.sort(mWeekList);

        if (mWeekList.isEmpty())
            mWeekTextView.setText(R.string.str_common_execute_only_once);
        else
            mWeekTextView.setText(BLDateUtils.weeksDateString(this, mWeekList));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Sets the window to the size from BLSettings on every resume, so the activity shows as a
        // panel-sized window.
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout calls back(); the event is still passed on to super.
        if (!inRangeOfView(mAlertBodyLayout, event))
            back();
        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, builds and sends the task list off the UI thread, and closes the
     * activity only on success.
     */
    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRepeatActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... voids) {
            List<BLSPPeriodTaskInfo> timerList = new ArrayList<BLSPPeriodTaskInfo>();
            // Works on a copy, so the background thread does not change mPeriodList itself.
            timerList.addAll(mPeriodList);

            // Adding the device's time difference turns the picked phone time into device clock
            // time. With a difference of one hour, 23:30:00 becomes 00:30:00, and the day change
            // between the two moments is used below to shift the weekdays.
            long phoneMills = BLDateUtils.dateToMillis(mHour, mMin, mSec) + mDeviceInfo.getTimeDiff();
            Date date = new Date(phoneMills);
            String timeStr = BLDateUtils.formatDate(date.getHours(), date.getMinutes(), date.getSeconds());

            BLSPPeriodTaskInfo periodTaskInfo = new BLSPPeriodTaskInfo();
            periodTaskInfo.setEnable(mIsEnable);
            // Whichever of on-time and off-time is not chosen gets the literal text "null"; the
            // query path treats that text as absent.
            periodTaskInfo.setOfftime(mSwitchState == 0 ? timeStr : "null");
            periodTaskInfo.setOntime(mSwitchState == 1 ? timeStr : "null");

            int diffDay = BLDateUtils.getDiffDay(phoneMills, phoneMills - mDeviceInfo.getTimeDiff());
            periodTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));

            // Only slot 0 is added or replaced, so any further tasks in the fetched list keep
            // their place.
            if (timerList.isEmpty())
                timerList.add(periodTaskInfo);
            else
                timerList.set(0, periodTaskInfo);
            return BLSmartPlugUtils.setPeriodTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result gets the generic network error. A failed result shows the message
            // mapped from its status. Success finishes the activity.
            if (null == result)
                BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this, R.string.str_err_network);
            else if (!result.succeed())
                BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRepeatActivity.this, result.getStatus()));
            else
                finish();
        }
    }

    /**
     * Reads the device's period tasks and, if the read succeeds, loads the first task into the
     * editing fields.
     */
    class QueryDeviceRepeatTask extends AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRepeatActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... voids) {
            return BLSmartPlugUtils.getPeriodTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (null == result)
                BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this, R.string.str_err_network);
            else if (!result.succeed())
                BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRepeatActivity.this, result.getStatus()));
            else {
                // The contents are replaced in place, so SaveTimerTask later copies the list
                // loaded here.
                mPeriodList.clear();
                mPeriodList.addAll(BLDevCtrDataUtils.periodTaskParse(result.getData()));
                if (!mPeriodList.isEmpty()) {
                    mIsEnable = mPeriodList.get(0).isEnable();
                    Date date = null;
                    // The on-time is checked first, so a task that has both times loads as state 1
                    // with the on-time.
                    if (null != mPeriodList.get(0).getOntime() && !mPeriodList.get(0).getOntime().equals("null")) {
                        date = BLDateUtils.strToDate(mPeriodList.get(0).getOntime(), "HHmmss");
                        mSwitchState = 1;
                    } else if (null != mPeriodList.get(0).getOfftime() && !mPeriodList.get(0).getOfftime().equals("null")) {
                        date = BLDateUtils.strToDate(mPeriodList.get(0).getOfftime(), "HHmmss");
                        mSwitchState = 0;
                    }

                    // If neither time parses, diffDay stays 0: the weekdays are copied unshifted
                    // and the hour, minute and second keep their earlier values.
                    int diffDay = 0;
                    if (null != date) {
                        // The reverse of the save step: subtracting the difference turns device
                        // clock time into phone time.
                        long phoneMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds()) - mDeviceInfo.getTimeDiff();
                        Date phoneDate = new Date(phoneMills);
                        mHour = phoneDate.getHours();
                        mMin = phoneDate.getMinutes();
                        mSec = phoneDate.getSeconds();

                        diffDay = BLDateUtils.getDiffDay(mDeviceInfo.getTimeDiff() + phoneMills, phoneMills);
                    }


                    mWeekList.clear();
                    // Shifts by the negated day change, undoing the shift applied when the task
                    // was saved.
                    mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mPeriodList.get(0).getRepeat(), -diffDay));


                }

                // initPicker follows initView so the pickers show the loaded time; it detaches the
                // time listener while setting hour and minute.
                initView();
                initPicker();


            }
        }
    }
}
