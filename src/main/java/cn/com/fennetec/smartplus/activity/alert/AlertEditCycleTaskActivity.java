/*
 * Lets the user create or edit a smart plug's cycle task, shown in a window sized from BLSettings.
 * A cycle task is a daily start and end time, an on-duration and an off-duration, a set of repeat
 * weekdays and an enable switch. onCreate reads the device and an optional existing task from the
 * intent, then binds views, wires listeners and sets picker ranges. initTimer then turns the
 * task's device-clock times into phone-clock values. Four rows pick which of four stored times the
 * shared pickers edit, tracked by mChoseType, and each picker listener writes into the field for
 * that type before refreshDateView rebuilds the summary text. Submit checks the times with
 * checkSelectTime, and SaveTimerTask converts them back to device time, shifts the weekdays and
 * sends the task off the UI thread, finishing with RESULT_OK on success.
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
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AlertEditCycleTaskActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Selected weekday numbers, which refreshDateView maps 1 to Monday through 7 to Sunday;
     * onClick toggles entries so no value appears twice.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<Integer>();
    private LinearLayout mAlertBodyLayout, mTimePickerLayout, mSwitchPickerLyaout;
    private LinearLayout mStartTimeLayout, mEndTimeLayout, mOpenTimeLayout, mCloseTimeLayout, mSecEnableLayout;
    private Button mEnableButton, mSubmitButton;
    private TimePicker mTimerPicker;
    private TextView mWeek1View, mWeek2View, mWeek3View, mWeek4View, mWeek5View, mWeek6View, mWeek7View;
    private TextView mTimerValueText, mStartTimeView, mEndTimerView, mOpenTimeView, mCloseTimeView;
    private NumberPicker mSecondPicker, mSwitchHourPicker, mSwitchMinPicker, mSwitchSecPicker;
    /**
     * Which stored time the shared pickers edit: start and end use the TimePicker plus
     * mSecondPicker, open and close use the three switch pickers.
     */
    private final int TYPE_START_TIME = 0;
    private final int TYPE_END_TIME = 1;
    private final int TYPE_OPEN_TIME = 2;
    private final int TYPE_CLOSE_TIME = 3;

    private boolean mIsEnable = true;

    /**
     * Starts on the start-time row, so the first initPicker call loads the start fields and a
     * click on the start row does nothing until another row has been chosen.
     */
    private int mChoseType = TYPE_START_TIME;

    /**
     * Start and end are phone-clock times of day; ints default to 0, so a new task starts at
     * 00:00:00 unless initTimer overwrites it.
     */
    private int mStartHour, mStartMin, mStartSec, mEndHour, mEndMin, mEndSec;
    /**
     * On and off durations split into hours, minutes and seconds; the seconds default to 5 to
     * match the 5-second minimum initSwtichSecPicker applies when hours and minutes are both zero.
     */
    private int mOpenHour, mOpenMin, mOpenSec = 5, mCloseHour, mCloseMin, mCloseSec = 5;

    private BLDeviceInfo mDeviceInfo;
    private BLSPCycleTaskInfo mBlspCycleTaskInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_cycle_layout);

        // mDeviceInfo can be absent, and submit checks for that; when a task is passed, initTimer
        // reads the device's time difference to convert its times.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlspCycleTaskInfo = (BLSPCycleTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");
        // The order matters: views must be bound before listeners are set, and init must set
        // picker ranges before initTimer sets values, because NumberPicker clamps setValue to its
        // current range.
        findView();
        setListener();
        init();
        initTimer();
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
        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);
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
        // Each row handler runs only when its type is not already chosen. It swaps to the matching
        // picker panel, sets mChoseType before initPicker so the right field is loaded, and
        // highlights only its own row.
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_START_TIME) {
                    mSwitchPickerLyaout.setVisibility(View.GONE);
                    mTimePickerLayout.setVisibility(View.VISIBLE);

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
                if (mChoseType != TYPE_END_TIME) {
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

        mOpenTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_OPEN_TIME) {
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
                if (mChoseType != TYPE_CLOSE_TIME) {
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

        // Toggles the enable flag and re-applies enabled states and alpha through initView; the
        // picker values are kept.
        mEnableButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mIsEnable = !mIsEnable;
                initView();
            }
        });

        // All seven weekday labels share this activity's onClick, which reads the day number from
        // each view's tag.
        mWeek1View.setOnClickListener(this);
        mWeek2View.setOnClickListener(this);
        mWeek3View.setOnClickListener(this);
        mWeek4View.setOnClickListener(this);
        mWeek5View.setOnClickListener(this);
        mWeek6View.setOnClickListener(this);
        mWeek7View.setOnClickListener(this);

        // Saving needs a device and a time window long enough for at least one on/off cycle; the
        // request runs on the application's shared executor.
        mSubmitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mDeviceInfo != null) {
                    if (checkSelectTime())
                        new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    /**
     * Converts each time to seconds of the day and takes swtichTime as one full on-plus-off cycle.
     * It rejects a window shorter than one cycle. Example: start 08:00:00 (28800) to end 08:01:00
     * (28860) with on 30s and off 40s gives 60 < 70, so the check fails. When end is before start
     * the window crosses midnight and its length is 86400 - (start - end). Equal start and end, or
     * a window exactly one cycle long, passes.
     */
    private boolean checkSelectTime() {
        int ststrTime = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        int endTime = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
        int swtichTime = mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec + mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec;
        if ((endTime > ststrTime && endTime - ststrTime < swtichTime) || (endTime < ststrTime && ststrTime - endTime > 60 * 60 * 24 - swtichTime)) {
            BLCommonUtils.toastShow(AlertEditCycleTaskActivity.this, R.string.str_appliances_cycle_point);
            return false;
        }
        return true;
    }

    /**
     * Runs setCycleTask in the background and shows a progress dialog from before the call until
     * the result returns.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditCycleTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            BLSPCycleTaskInfo cycleTaskInfo = new BLSPCycleTaskInfo();
            // dateToMillis turns the phone-clock time into millis, and adding the device time
            // difference moves it onto the device clock; the Date getters then read back the hour,
            // minute and second. For example, a one-hour difference turns 23:30:00 into 00:30:00.
            long startMills = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec) + mDeviceInfo.getTimeDiff();
            long endMills = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec) + mDeviceInfo.getTimeDiff();
            Date startDate = new Date(startMills);
            Date endDate = new Date(endMills);

            String startTime = BLDateUtils.formatDate(startDate.getHours(), startDate.getMinutes(), startDate.getSeconds());
            String endTime = BLDateUtils.formatDate(endDate.getHours(), endDate.getMinutes(), endDate.getSeconds());

            cycleTaskInfo.setEnable(mIsEnable);
            cycleTaskInfo.setEndtime(endTime);
            cycleTaskInfo.setStarttime(startTime);
            // Durations are sent as total seconds, e.g. 0h 1m 5s becomes 65 for setOnsec.
            cycleTaskInfo.setOnsec(mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec);
            cycleTaskInfo.setOffsec(mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec);
            //设置 repeat
            int diffDay = BLDateUtils.getDiffDay(startMills, startMills - mDeviceInfo.getTimeDiff());
            cycleTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));

            // The result may be null, which onPostExecute reports as a network error.
            return BLSmartPlugUtils.setCycleTask(mDeviceInfo, cycleTaskInfo);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any outcome is handled. On failure the screen stays
            // open so the user can retry; on success the caller gets RESULT_OK.
            blProgressDialog.dismiss();

            if (result == null) {
                BLCommonUtils.toastShow(AlertEditCycleTaskActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                // Turns the device status code into a readable message for the toast.
                BLCommonUtils.toastShow(AlertEditCycleTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertEditCycleTaskActivity.this, result.getStatus()));
            } else {
                setResult(RESULT_OK);
                finish();
            }

        }
    }


    @Override
    public void onClick(View v) {

        // Each weekday view must carry a numeric tag, or parseInt throws. Keeping the value as an
        // Integer makes remove use remove(Object), which deletes that day rather than the element
        // at that index.
        Integer value = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(value)) {
            mWeekList.remove(value);
        } else {
            mWeekList.add(value);
        }

        refreshDateView();
    }

    /**
     * Loads the chosen field into its pickers and then installs fresh listeners, replacing those
     * from the previous call, so each picker has exactly one listener that writes to whatever type
     * is current.
     */
    private void initPicker() {

        if (mChoseType == TYPE_START_TIME) {
            // Values are copied into locals before any picker is touched, so a time-changed
            // callback from a listener installed earlier cannot clobber the minute before it is
            // applied.
            int hour = mStartHour;
            int min = mStartMin;
            int sec = mStartSec;
            mTimerPicker.setCurrentHour(hour);
            mTimerPicker.setCurrentMinute(min);
            mSecondPicker.setValue(sec);
        } else if (mChoseType == TYPE_END_TIME) {
            int hour = mEndHour;
            int min = mEndMin;
            int sec = mEndSec;
            mTimerPicker.setCurrentHour(hour);
            mTimerPicker.setCurrentMinute(min);
            mSecondPicker.setValue(sec);
        } else if (mChoseType == TYPE_OPEN_TIME) {
            int hour = mOpenHour;
            int min = mOpenMin;
            int sec = mOpenSec;
            mSwitchHourPicker.setValue(hour);
            mSwitchMinPicker.setValue(min);
            // The minimum is lowered to 0 first so a stored value under 5 is not clamped by the
            // minimum left from the other duration; initSwtichSecPicker then restores the right
            // minimum. For example, 0h 1m 0s can show 0 seconds after 0h 0m 5s was being edited.
            mSwitchSecPicker.setMinValue(0);
            mSwitchSecPicker.setValue(sec);
            initSwtichSecPicker();
        } else {
            int hour = mCloseHour;
            int min = mCloseMin;
            int sec = mCloseSec;
            mSwitchHourPicker.setValue(hour);
            mSwitchMinPicker.setValue(min);
            mSwitchSecPicker.setMinValue(0);
            mSwitchSecPicker.setValue(sec);
            initSwtichSecPicker();
        }

        // Writes the picked hour and minute into the field for the current type; seconds come from
        // mSecondPicker's listener.
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay,
                                      int minute) {
                if (mChoseType == TYPE_START_TIME) {
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                } else if (mChoseType == TYPE_END_TIME) {
                    mEndHour = hourOfDay;
                    mEndMin = minute;
                } else if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenHour = hourOfDay;
                    mOpenMin = minute;
                } else {
                    mCloseHour = hourOfDay;
                    mCloseMin = minute;
                }

                refreshDateView();
            }

        });

        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_START_TIME) {
                    mStartSec = newVal;
                } else if (mChoseType == TYPE_END_TIME) {
                    mEndSec = newVal;
                } else if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenSec = newVal;
                } else {
                    mCloseSec = newVal;
                }

                refreshDateView();
            }
        });
        // The hour picker only offers 0 or 1, and choosing 1 zeroes minutes and seconds, so a
        // duration is capped at exactly one hour.
        mSwitchHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenHour = newVal;
                    if (mOpenHour == 1) {
                        mOpenMin = 0;
                        mOpenSec = 0;
                        mSwitchMinPicker.setValue(0);
                        mSwitchSecPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseHour = newVal;
                    if (mCloseHour == 1) {
                        mCloseMin = 0;
                        mCloseSec = 0;

                        mSwitchMinPicker.setValue(0);
                        mSwitchSecPicker.setValue(0);
                    }
                }

                // Re-checks the 5-second minimum, since hours and minutes may now both be zero,
                // and copies back any clamped seconds value.
                initSwtichSecPicker();

                refreshDateView();
            }
        });

        // Choosing a minute while hours are 1 drops the hour to 0, e.g. 1h 0m 0s with minute 30
        // becomes 0h 30m 0s, keeping the one-hour cap.
        mSwitchMinPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenMin = newVal;
                    if (mOpenHour == 1) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseMin = newVal;

                    if (mCloseHour == 1) {
                        mCloseHour = 0;

                        mSwitchHourPicker.setValue(0);
                    }
                }

                // If the minute went to 0 with hours at 0, the seconds minimum becomes 5. A value
                // of 3 is then clamped to 5 and stored, e.g. 0h 1m 3s becomes 0h 0m 5s.
                initSwtichSecPicker();

                refreshDateView();
            }
        });

        // Any seconds change while hours are 1 also drops the hour to 0, the same rule the minute
        // picker follows.
        mSwitchSecPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenSec = newVal;
                    if (mOpenHour == 1) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseSec = newVal;
                    if (mCloseHour == 1) {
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
     * Keeps durations under a minute at 5 seconds or more. The seconds value is read back after
     * setMinValue because raising the minimum can clamp the shown value, and the field must match
     * it. For start or end types, as when init calls this, the minimum is 0 and no field is
     * written.
     */
    private void initSwtichSecPicker() {

        int minSwitchSec = 0;
        if (mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0) {
            minSwitchSec = 5;
        } else if (mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0) {
            minSwitchSec = 5;
        }
        mSwitchSecPicker.setMinValue(minSwitchSec);
        mSwitchSecPicker.setMaxValue(59);

        // An hour value of 1 means exactly one hour, so the minute and second pickers are shown as
        // 0.
        if ((mChoseType == TYPE_OPEN_TIME && mOpenHour == 1) || (mChoseType == TYPE_CLOSE_TIME && mCloseHour == 1)) {
            mSwitchMinPicker.setValue(0);
            mSwitchSecPicker.setValue(0);
        }

        if (mChoseType == TYPE_CLOSE_TIME) {
            mCloseSec = mSwitchSecPicker.getValue();
        } else if (mChoseType == TYPE_OPEN_TIME) {
            mOpenSec = mSwitchSecPicker.getValue();
        }
    }

    /**
     * Sets ranges, long-press speed and two-digit formatting for every NumberPicker. The end time
     * defaults to the current hour and minute, while the start stays at midnight unless a task is
     * loaded.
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

        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();

        mSwitchHourPicker.setMinValue(0);
        mSwitchHourPicker.setMaxValue(1);
        // Displayed values take precedence over the formatter, so the hour picker shows "0" and
        // "1" rather than two digits.
        mSwitchHourPicker.setDisplayedValues(new String[]{"0", "1"});
        mSwitchHourPicker.setOnLongPressUpdateInterval(100);
        mSwitchHourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        mSwitchMinPicker.setMinValue(0);
        mSwitchMinPicker.setMaxValue(59);
        mSwitchMinPicker.setOnLongPressUpdateInterval(100);
        mSwitchMinPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        initSwtichSecPicker();

        mSwitchSecPicker.setOnLongPressUpdateInterval(100);
        mSwitchSecPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        /**这句是去掉吗NumberPick的光标输入框*/
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Blocking descendant focus stops the pickers' text fields from taking keyboard input, so
        // values change only by scrolling.
        mSwitchHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSwitchMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSwitchSecPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * With no task passed, the defaults stay, enabled with no weekdays, and only the views are
     * refreshed.
     */
    private void initTimer() {

        if (mBlspCycleTaskInfo != null) {

            mIsEnable = mBlspCycleTaskInfo.isEnable();

            int diffDay = 0;
            // "--:--:--" and null both mean unset, and the phone-side defaults stay in that case.
            // Otherwise the "HHmmss" string is moved from device clock to phone clock by
            // subtracting the time difference, the reverse of SaveTimerTask.
            if (mBlspCycleTaskInfo.getStarttime() != null && !mBlspCycleTaskInfo.getStarttime().equals("--:--:--")) {
                Date date = BLDateUtils.strToDate(mBlspCycleTaskInfo.getStarttime(), "HHmmss");
                long deviceMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
                long phoneMills = deviceMills - mDeviceInfo.getTimeDiff();

                Date phoneDate = new Date(phoneMills);
                mStartHour = phoneDate.getHours();
                mStartMin = phoneDate.getMinutes();
                mStartSec = phoneDate.getSeconds();

                // Only the start time decides the weekday shift; the end time is converted without
                // affecting diffDay.
                diffDay = BLDateUtils.getDiffDay(phoneMills + mDeviceInfo.getTimeDiff(), phoneMills);
            }


            if (mBlspCycleTaskInfo.getEndtime() != null && !mBlspCycleTaskInfo.getEndtime().equals("--:--:--")) {
                Date date = BLDateUtils.strToDate(mBlspCycleTaskInfo.getEndtime(), "HHmmss");
                long deviceMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
                long phoneMills = deviceMills - mDeviceInfo.getTimeDiff();

                Date phoneDate = new Date(phoneMills);
                mEndHour = phoneDate.getHours();
                mEndMin = phoneDate.getMinutes();
                mEndSec = phoneDate.getSeconds();
            }

            mWeekList.clear();
            // Applies the negated day shift to the stored repeat days, undoing the shift added at
            // save time, so the weekdays match the phone-clock start.
            mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mBlspCycleTaskInfo.getRepeat(), -diffDay));

            // Splits total seconds into parts, e.g. onsec 65 gives 0h 1m 5s.
            mOpenHour = mBlspCycleTaskInfo.getOnsec() / 3600;
            mOpenMin = (mBlspCycleTaskInfo.getOnsec() % 3600) / 60;
            mOpenSec = mBlspCycleTaskInfo.getOnsec() % 60;

            mCloseHour = mBlspCycleTaskInfo.getOffsec() / 3600;
            mCloseMin = (mBlspCycleTaskInfo.getOffsec() % 3600) / 60;
            mCloseSec = mBlspCycleTaskInfo.getOffsec() % 60;

        }

        // Applies the enable state, loads the start fields into the pickers with their listeners,
        // then draws the summary.
        initView();
        initPicker();
        refreshDateView();
    }

    /**
     * Only the start/end rows, TimePicker, second picker and weekday labels are enabled or
     * disabled here; the TimePicker and second picker are also dimmed to half alpha when off.
     */
    private void initView() {
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);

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

        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
    }

    /**
     * Colors the selected weekdays, then sorts the list so the summary names days in
     * Monday-to-Sunday order. No days, all seven days, and exactly Monday to Friday each use their
     * own template. Any other set is joined with "、", e.g. [6, 1] sorts to [1, 6] and gives
     * Monday、Saturday.
     */
    private void refreshDateView() {
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        Collections.sort(mWeekList);


        String firstTime = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
        String secondTime = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);

        String openTime = appendTime(mOpenHour, mOpenMin, mOpenSec);
        String closeTime = appendTime(mCloseHour, mCloseMin, mCloseSec);

        mStartTimeView.setText(firstTime);
        mEndTimerView.setText(secondTime);

        mOpenTimeView.setText(openTime);
        mCloseTimeView.setText(closeTime);

        if (mWeekList.isEmpty()) {
            mTimerValueText.setText(getString(R.string.str_appliances_cycle_on_and_off_from_to, firstTime, secondTime, openTime, closeTime));
        } else {
            StringBuffer weekButBuffer = new StringBuffer();
            // A size of 7 means every day only because onClick never adds a day twice.
            if (mWeekList.size() == 7) {
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_day_on_and_off_from_to, firstTime, secondTime, openTime, closeTime));
            } else if (mWeekList.size() == 5 && mWeekList.contains(1) && mWeekList.contains(2) && mWeekList.contains(3) && mWeekList.contains(4) && mWeekList.contains(5)) {
                weekButBuffer.append(getString(R.string.str_common_monday));
                weekButBuffer.append(getString(R.string.str_appliances_security_to));
                weekButBuffer.append(getString(R.string.str_common_friday));
                String week = weekButBuffer.toString();
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, week, firstTime, secondTime, openTime, closeTime));
            } else {
                for (int i = 0; i < mWeekList.size(); i++) {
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
                    }

                    weekButBuffer.append("、");
                }

                // Drops the trailing "、" added after the last day; the list is non-empty here, so
                // the length is at least one.
                String week = weekButBuffer.substring(0, weekButBuffer.length() - 1);
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, week, firstTime, secondTime, openTime, closeTime));
            }
        }
    }

    /**
     * Hours are not padded but minutes and seconds are, e.g. (0, 1, 5) gives "0h:01m:05s".
     */
    private String appendTime(int hour, int min, int sec) {
        return String.format("%dh:%02dm:%02ds", hour, min, sec);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resizes the window to BLSettings.P_HEIGHT by P_WIDTH on every resume, so it keeps that
        // size after returning to the screen.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen through BaseActivity.back(); the event
        // is still passed on to the default handling.
        if (!inRangeOfView(mAlertBodyLayout, event))
            back();
        return super.onTouchEvent(event);
    }
}
