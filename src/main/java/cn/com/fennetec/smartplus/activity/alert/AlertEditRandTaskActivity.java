/*
 * Lets the user edit one plug's random on/off task as a dialog-style screen: a start and end time
 * with seconds, an on/off switch and a set of weekdays. onCreate reads the device and any existing
 * task from the Intent, and initTimer converts the task's device-clock times and repeat days into
 * phone time. The shared fields mStartHour…mEndSec, mWeekList and mIsEnable are the single source
 * of truth; the pickers and day views write into them, and refreshDateView redraws from them.
 * Submitting checks the interval and runs SaveTimerTask, which converts back to device time, sends
 * the task and closes with RESULT_OK on success.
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
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 随机任务
 */
public class AlertEditRandTaskActivity extends BaseActivity implements View.OnClickListener {

    // 开始
    private final int START_TIME = 1;

    // 结束
    private final int END_TIME = 2;

    /**
     * View references filled by findView; every other method assumes findView has already run.
     */
    private LinearLayout mAlertBodyLayout;
    private LinearLayout mStartTimeLayout;
    private LinearLayout mEndTimeLayout;
    private LinearLayout mSecEnableLayout;
    private Button mEnableButton;
    private Button mSubmitButton;
    private TextView mStartTimeView;
    private TextView mEndTimerView;
    private TimePicker mTimerPicker;
    private TextView mTimerValueText;
    private TextView mWeek1View;
    private TextView mWeek2View;
    private TextView mWeek3View;
    private TextView mWeek4View;
    private TextView mWeek5View;
    private TextView mWeek6View;
    private TextView mWeek7View;

    /**
     * Existing task passed in as "INTENT_TASK"; when null, the screen starts from the current
     * phone time with no repeat days.
     */
    private BLSPRandTaskInfo mBlspRandTaskInfo;
    /**
     * Target device from "INTENT_DEVICE"; its getTimeDiff() offset converts between phone and
     * device clocks in both initTimer and SaveTimerTask.
     */
    private BLDeviceInfo mDeviceInfo;

    /**
     * Starts enabled for a new task; initTimer overwrites it from an existing task, and the switch
     * button toggles it.
     */
    private boolean mIsEnable = true;
    /**
     * Start and end time in phone-local hours, minutes and seconds. The seconds stay 0 until
     * loaded from a task or picked, because init sets only hours and minutes.
     */
    private int mStartHour;
    private int mStartMin;
    private int mStartSec;
    private int mEndHour;
    private int mEndMin;
    private int mEndSec;


    /**
     * Selected repeat days, 1 for Monday through 7 for Sunday as refreshDateView reads them;
     * onClick toggling keeps each day at most once.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<>();

    // 选择开始或结束时间
    private int mChoseType = START_TIME;

    /**
     * Seconds column beside the TimePicker, which has no seconds of its own; range and format are
     * set in init.
     */
    private NumberPicker mSecondPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_rand_layout);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlspRandTaskInfo = (BLSPRandTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");

        // The order matters: listeners and init need the views from findView, and initTimer then
        // overwrites init's defaults with the task's values before drawing.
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
        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);
        mTimerValueText = (TextView) findViewById(R.id.date_textview);
        mStartTimeView = (TextView) findViewById(R.id.start_timer_view);
        mEndTimerView = (TextView) findViewById(R.id.end_timer_view);
        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
    }

    private void setListener() {
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The listeners set in initPicker read mChoseType when they fire, so it must
                // change before initPicker reloads the pickers. The check skips reloading when the
                // side is already selected.
                if (mChoseType != START_TIME) {
                    mChoseType = START_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                }
            }
        });
        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mChoseType != END_TIME) {
                    mChoseType = END_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                }
            }
        });

        mEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Only the widgets are enabled or disabled here; the flag itself is what
                // SaveTimerTask sends.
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
                // The task is sent only after checkInputTimeEnable accepts the times; a rejected
                // interval shows a toast and nothing is sent.
                if (mDeviceInfo != null) {
                    if (checkInputTimeEnable()) {
                        new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                }

            }
        });

    }

    /**
     * Returns false, after showing a toast, when the end is less than 20 minutes after the start
     * on the same day.
     */
    private boolean checkInputTimeEnable() {
        boolean isEnable = true;
        // Seconds since midnight, e.g. 08:00:00 gives 28800 and 08:15:00 gives 29700, a gap of 900
        // s, which is below 1200 and is rejected.
        int startSecond = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        int endHour = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
        // A start later than the end, such as 23:50 to 00:05, is taken to run past midnight and is
        // not checked.
        if (startSecond <= endHour) {
            if (endHour - startSecond < 20 * 60) {
                isEnable = false;
                BLCommonUtils.toastShow(AlertEditRandTaskActivity.this,
                        R.string.str_appliances_security_interval_more_than_twenty_minutes);
            }
        }
        return isEnable;
    }

    @Override
    public void onClick(View v) {
        // The day number comes from the clicked view's tag.
        Integer weekNum = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(weekNum)) {
            // weekNum is a boxed Integer, so remove(Object) deletes that value; an int here would
            // call remove(int) and delete by index instead.
            mWeekList.remove(weekNum);
        } else {
            mWeekList.add(weekNum);
        }
        refreshDateView();
    }

    /**
     * Loads the selected side's stored time into both pickers and re-registers listeners. The
     * listeners write back to the start or end fields according to mChoseType at the moment of
     * each change.
     */
    private void initPicker() {
        int hour = 0;
        int min = 0;
        int sec = 0;
        if (mChoseType == START_TIME) {
            hour = mStartHour;
            min = mStartMin;
            sec = mStartSec;
        } else if (mChoseType == END_TIME) {
            hour = mEndHour;
            min = mEndMin;
            sec = mEndSec;
        }

        mTimerPicker.setCurrentHour(hour);
        mTimerPicker.setCurrentMinute(min);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mChoseType == START_TIME) {
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                } else {
                    mEndHour = hourOfDay;
                    mEndMin = minute;
                }
                refreshDateView();
            }
        });

        // Must stay within 0–59, the range init gives the seconds picker.
        mSecondPicker.setValue(sec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == START_TIME) {
                    mStartSec = newVal;
                } else {
                    mEndSec = newVal;
                }
                refreshDateView();
            }
        });
    }

    private void init() {

        // 秒选择
        mSecondPicker.setMinValue(0);
        // Seconds run 0–59 and are shown with two digits, e.g. 5 as "05".
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // Default for a new task: start and end both at the current phone hour and minute.
        // initTimer replaces these when a task was passed in.
        mStartHour = BLDateUtils.getCurrrentHour();
        mStartMin = BLDateUtils.getCurrrentMin();
        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();
        // Keeps the picker's text field from taking focus, so the value changes only by scrolling.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Converts a loaded task from device time to phone time, then applies the enabled state, fills
     * the pickers and draws the summary.
     */
    private void initTimer() {
        if (mBlspRandTaskInfo != null) {
            mIsEnable = mBlspRandTaskInfo.isEnable();
            // Stays 0 when the task has no start time, which leaves the repeat days unshifted.
            int diffDay = 0;
            // Times come as "HHmmss" strings; null and the literal text "null" both mean the field
            // is unset.
            if (mBlspRandTaskInfo.getStarttime() != null && !mBlspRandTaskInfo.getStarttime().equals("null")) {
                Date startDate = BLDateUtils.strToDate(mBlspRandTaskInfo.getStarttime(), "HHmmss");
                // 调成当前手机的时分秒毫秒数
                long startTime = BLDateUtils.dateToMillis(startDate.getHours(),
                        startDate.getMinutes(), startDate.getSeconds()) - mDeviceInfo.getTimeDiff();
                // 在判断是否跨天
                Date phoneDate = new Date(startTime);
                // The hour, minute and second of the shifted instant, read in the phone's time
                // zone, become the phone-side start time.
                mStartHour = phoneDate.getHours();
                mStartMin = phoneDate.getMinutes();
                mStartSec = phoneDate.getSeconds();
                // The day offset getDiffDay reports between the device-time instant and the
                // phone-time instant. It is only derived from the start time and is then used to
                // move the repeat days.
                diffDay = BLDateUtils.getDiffDay(startTime + mDeviceInfo.getTimeDiff(), startTime);

            }

            // Same device-to-phone conversion for the end time; it does not affect diffDay.
            if (mBlspRandTaskInfo.getEndtime() != null && !mBlspRandTaskInfo.getEndtime().equals("null")) {
                Date endDate = BLDateUtils.strToDate(mBlspRandTaskInfo.getEndtime(), "HHmmss");
                // 调成当前手机的时分秒毫秒数
                long endTime = BLDateUtils.dateToMillis(endDate.getHours(),
                        endDate.getMinutes(), endDate.getSeconds()) - mDeviceInfo.getTimeDiff();
                Date phoneDate = new Date(endTime);
                mEndHour = phoneDate.getHours();
                mEndMin = phoneDate.getMinutes();
                mEndSec = phoneDate.getSeconds();
            }

            // 解析日期
            mWeekList.clear();
            // The repeat days are shifted by -diffDay so that they name phone-side days.
            // SaveTimerTask shifts by +diffDay to undo this.
            mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mBlspRandTaskInfo.getRepeat(), -diffDay));


        }
        // initView runs first so the widgets' enabled state matches mIsEnable. initPicker then
        // loads the start side, the default value of mChoseType.
        initView();
        initPicker();
        refreshDateView();
    }

    // 开关是否可用
    private void initView() {
        // Disabling the task greys the pickers to half opacity and blocks every input except this
        // switch and the submit button.
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mStartTimeLayout.setEnabled(mIsEnable);
        mEndTimeLayout.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);
        mTimerPicker.setAlpha(mIsEnable ? 1f : 0.5F);
        mSecondPicker.setAlpha(mIsEnable ? 1f : 0.5F);
    }

    /**
     * Redraws the day colours, both time labels and the summary sentence from the shared fields.
     * It runs after every change to a time or a day.
     */
    private void refreshDateView() {
        // 刷新日期布局
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        // Sorting after the colours are set only affects the order of the day names in the summary
        // text.
        Collections.sort(mWeekList);

        String startTime = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
        String endTime = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);

        mStartTimeView.setText(startTime);
        mEndTimerView.setText(endTime);

        // With no days selected, a from–to sentence without days is used. This branch also keeps
        // the substring below from running on an empty buffer.
        if (mWeekList.isEmpty()) {
            mTimerValueText.setText(getString(R.string.str_appliances_security_plug_on_and_off_from_to, startTime, endTime));
        } else {
            StringBuffer weekButBufferBuffer = new StringBuffer();
            // All seven days use the every-day sentence. A size of 5 with days 1–5 all present
            // means exactly Monday to Friday, which is shown as a range.
            if (mWeekList.size() == 7) {
                mTimerValueText.setText(getString(R.string.str_appliances_security_day_on_and_off_from_to, startTime, endTime));
            } else if (mWeekList.size() == 5 && mWeekList.contains(1) && mWeekList.contains(2) && mWeekList.contains(3) && mWeekList.contains(4)
                    && mWeekList.contains(5)) {
                weekButBufferBuffer.append(getString(R.string.str_common_monday));
                weekButBufferBuffer.append(getString(R.string.str_appliances_security_to));
                weekButBufferBuffer.append(getString(R.string.str_common_friday));
                String weekStr = weekButBufferBuffer.toString();
                mTimerValueText.setText(getString(R.string.str_appliances_security_time, weekStr, startTime, endTime));
            } else {
                // Other sets list each day in sorted order followed by "、", e.g. [1, 6] gives
                // "Monday、Saturday、".
                for (int i = 0; i < mWeekList.size(); i++) {
                    switch (mWeekList.get(i)) {
                        case 1: // 星期一
                            weekButBufferBuffer.append(getString(R.string.str_common_monday));
                            break;
                        case 2:// 星期二
                            weekButBufferBuffer.append(getString(R.string.str_common_tuesday));
                            break;
                        case 3:// 星期三
                            weekButBufferBuffer.append(getString(R.string.str_common_wednesday));
                            break;
                        case 4:// 星期四
                            weekButBufferBuffer.append(getString(R.string.str_common_thursday));
                            break;
                        case 5: // 星期五
                            weekButBufferBuffer.append(getString(R.string.str_common_friday));
                            break;
                        case 6:// 星期六
                            weekButBufferBuffer.append(getString(R.string.str_common_saturday));
                            break;
                        case 7:// 星期日
                            weekButBufferBuffer.append(getString(R.string.str_common_sunday));
                            break;
                        default:
                            break;
                    }
                    weekButBufferBuffer.append("、");

                }
                // Drops the trailing one-character separator, so "Monday、Saturday、" becomes
                // "Monday、Saturday".
                String weekStr = weekButBufferBuffer.substring(0, weekButBufferBuffer.length() - 1);
                mTimerValueText.setText(getString(R.string.str_appliances_security_time, weekStr, startTime, endTime));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes the window to BLSettings.P_WIDTH by P_HEIGHT each time the screen resumes.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.height = BLSettings.P_HEIGHT;
        p.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that inRangeOfView places outside the dialog body closes the screen through
        // back(); the event still goes on to the superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sends the edited task to the device off the main thread while a progress dialog blocks the
     * screen, then reports the result or closes the screen.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created in onPreExecute on the main thread and dismissed in onPostExecute whatever
            // the result.
            blProgressDialog = BLProgressDialog.createDialog(AlertEditRandTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // A fresh task object is built from the shared fields; only enable, start, end and
            // repeat are set on it.
            BLSPRandTaskInfo blspRandTaskInfo = new BLSPRandTaskInfo();

            // Inverse of initTimer: adding the device offset turns the phone-side time back into
            // device time, formatted through formatDate.
            long startTime = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec) + mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec) + mDeviceInfo.getTimeDiff();
            Date startDate = new Date(startTime);
            Date endDate = new Date(endTime);

            String startTimeStp = BLDateUtils.formatDate(startDate.getHours(), startDate.getMinutes(), startDate.getSeconds());
            String endTimeStr = BLDateUtils.formatDate(endDate.getHours(), endDate.getMinutes(), endDate.getSeconds());

            blspRandTaskInfo.setEnable(mIsEnable);
            blspRandTaskInfo.setEndtime(endTimeStr);
            blspRandTaskInfo.setStarttime(startTimeStp);
            // The day offset between the device-time and phone-time instants of the start. It
            // shifts the sorted day list onto device days, undoing the -diffDay shift applied when
            // the task was loaded.
            int diffDay = BLDateUtils.getDiffDay(startTime, startTime - mDeviceInfo.getTimeDiff());
            blspRandTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));


            // The result goes to onPostExecute; a null result is treated there as a network error.
            return BLSmartPlugUtils.setRandTask(mDeviceInfo, blspRandTaskInfo);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result shows the generic network error, and a failed result shows the message
            // mapped from its status code.
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditRandTaskActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertEditRandTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertEditRandTaskActivity.this, result.getStatus()));
            } else {
                // Success hands RESULT_OK back to the calling screen and closes this one.
                setResult(RESULT_OK);
                finish();
            }
        }

    }

}
