/*
 * Edits or creates one repeating on/off timer of a smart plug in a dialog-style screen, then sends
 * the device's whole timer list back. The caller passes in the full list, the index and entry
 * being edited (no entry means a new one) and the device. On load, the stored device-clock time is
 * shifted by the device's time difference into the picker's time, and its weekdays are shifted by
 * the matching day count. On save, both shifts are reversed. Fields mHour/mMin/mSec, mSwitchState,
 * mIsEnable and mWeekList hold the edited state, and every view is redrawn from them after any
 * change.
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
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Week toggles share this activity as click listener; each day view's tag holds its day number 1
 * to 7.
 */
public class AlertEditRepeatTaskActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mAlertBodyLayout;

    private TextView mDateTextView;
    private TextView mWeekTextView;
    private TextView mWeek1View;
    private TextView mWeek2View;
    private TextView mWeek3View;
    private TextView mWeek4View;
    private TextView mWeek5View;
    private TextView mWeek6View;
    private TextView mWeek7View;

    private Button mSubmitButton;
    private Button mEnableButton;
    private Button mSwitchStateButton;

    private LinearLayout mSecondPickerLayout;
    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;

    /**
     * When false, every input except the enable switch itself is disabled and dimmed by initView.
     */
    private boolean mIsEnable = true;
    /**
     * 1 means the time is written as the on-time and 0 as the off-time; the toggle flips between
     * only these two values.
     */
    private int mSwitchState;

    private int mHour;
    private int mMin;
    private int mSec;

    /**
     * Selected weekday numbers in the phone's time frame, Monday as 1 through Sunday as 7, with no
     * duplicates because onClick toggles membership.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<>();

    private BLSPPeriodTaskInfo mBlspPeriodTaskInfo;
    private List<BLSPPeriodTaskInfo> mPeriodList = new ArrayList<BLSPPeriodTaskInfo>();

    /**
     * Index in mPeriodList of the entry being edited; it defaults to -1 when the extra is absent
     * and is used only when an entry was passed in.
     */
    private int mTaskPosition;

    private BLDeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_repeat_layout);
        // A null INTENT_TASK means a new timer is being added; otherwise it replaces the entry at
        // INTENT_ACTION.
        mPeriodList = (List<BLSPPeriodTaskInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mTaskPosition = getIntent().getIntExtra("INTENT_ACTION", -1);
        mBlspPeriodTaskInfo = (BLSPPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // Order matters: views must be found before use, init seeds the current time, and
        // initTimer then may override it from the stored task and finally pushes the values into
        // the pickers.
        findView();
        init();
        setListener();
        initView();
        initTimer();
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
                mSwitchState = (mSwitchState == 0) ? 1 : 0;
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
                // Nothing is saved without a device, since the save task needs its time difference
                // and target.
                if (mDeviceInfo != null) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Passing an Integer object, not an int, makes remove delete the matching day rather than
        // the element at that index. For example, tag "3" removes day 3 even when the list holds
        // only two items.
        Integer value = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(value)) {
            mWeekList.remove(value);
        } else {
            mWeekList.add(value);
        }
        refreshWeekView();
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

        // Defaults for a new timer: the current time, later overridden by initTimer when an
        // existing task is edited.
        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin();
        mSec = BLDateUtils.getCurrrentSeconds();

        // Blocks the picker's inner text field from taking focus, so no soft keyboard opens on it.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void initTimer() {
        if (mBlspPeriodTaskInfo != null) {
            mIsEnable = mBlspPeriodTaskInfo.isEnable();
            Date date = null;
            // The literal string "null" marks an unused time, matching what SaveTimerTask writes.
            // The on-time wins when both are set, and mSwitchState follows whichever time was
            // used.
            if (mBlspPeriodTaskInfo.getOntime() != null && !mBlspPeriodTaskInfo.getOntime().equals("null")) {
                date = BLDateUtils.strToDate(mBlspPeriodTaskInfo.getOntime(), "HHmmss");
                mSwitchState = 1;
            } else if (mBlspPeriodTaskInfo.getOfftime() != null && !mBlspPeriodTaskInfo.getOfftime().equals("null")) {
                date = BLDateUtils.strToDate(mBlspPeriodTaskInfo.getOfftime(), "HHmmss");
                mSwitchState = 0;
            }

            int diffDay = 0;
            if (date != null) {
                // Removes the device time difference to show the time in the phone's frame. For
                // example, a difference of one hour turns a stored 00:30:00 into 23:30 read back
                // from the Date, so the hour wraps.
                long curPlugMills = (BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds())) - mDeviceInfo.getTimeDiff();

                Date plugDate = new Date(curPlugMills);
                mHour = plugDate.getHours();
                mMin = plugDate.getMinutes();
                mSec = plugDate.getSeconds();

                // Day count between the stored and shifted instants. Its negation moves the stored
                // weekdays into the phone's frame, the inverse of the shift applied when saving.
                diffDay = BLDateUtils.getDiffDay(curPlugMills + mDeviceInfo.getTimeDiff(), curPlugMills);
            }

            mWeekList.clear();
            mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mBlspPeriodTaskInfo.getRepeat(), -diffDay));
            initView();
        }
        // Runs even for a new timer so the pickers show the current-time defaults.
        initPicker();
    }

    private void initPicker() {
        // Values are set before the listeners are attached, so these initial sets do not fire
        // refreshDataView.
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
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

    private void initView() {
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchStateButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);

        refreshDataView();
        refreshWeekView();

        // The enable switch itself stays clickable so the timer can be turned back on.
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

        mSwitchStateButton.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
    }

    private void refreshDataView() {
        // Shows the chosen time as HH:mm:ss, followed by the open or close label picked from
        // mSwitchState.
        mDateTextView.setText(new StringBuilder()
                .append(String.format("%02d:%02d:%02d", mHour, mMin, mSec))
                .append(getString(mSwitchState == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close)).toString());
    }

    private void refreshWeekView() {
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        // Sorting keeps the summary text in weekday order, whatever order the days were tapped.
        Collections.sort(mWeekList);//保证显示顺序

        mWeekTextView.setText(BLDateUtils.weeksDateString(this, mWeekList));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Reapplied on every resume so the window keeps the fixed size given by BLSettings.
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout, as judged by inRangeOfView, closes the screen through
        // back().
        if (!inRangeOfView(mAlertBodyLayout, event))
            back();
        return super.onTouchEvent(event);
    }

    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditRepeatTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            List<BLSPPeriodTaskInfo> timerList = new ArrayList<BLSPPeriodTaskInfo>();
            // Works on a copy of the list, though the task objects inside are shared, so editing
            // mBlspPeriodTaskInfo changes the same object held in mPeriodList.
            timerList.addAll(mPeriodList);

            // Adds the device time difference to turn the picked phone time into device time. Only
            // the hour, minute and second are kept for onTime, so a shift past midnight wraps the
            // clock and the day change is carried by the weekday shift below.
            long curPlugMills = (BLDateUtils.dateToMillis(mHour, mMin, mSec)) + mDeviceInfo.getTimeDiff();
            Date curPlugDate = new Date(curPlugMills);
            String onTime = BLDateUtils.formatDate(curPlugDate.getHours(), curPlugDate.getMinutes(), curPlugDate.getSeconds());

            BLSPPeriodTaskInfo blspTimerTaskInfo = null;
            // A new task is appended at the end; an edited one replaces its own slot at
            // mTaskPosition.
            if (mBlspPeriodTaskInfo == null) {
                blspTimerTaskInfo = new BLSPPeriodTaskInfo();
                timerList.add(blspTimerTaskInfo);
            } else {
                blspTimerTaskInfo = mBlspPeriodTaskInfo;
                timerList.set(mTaskPosition, blspTimerTaskInfo);
            }

            // Start and done flags are reset on every save, for new and edited tasks alike.
            blspTimerTaskInfo.setStart(false);
            blspTimerTaskInfo.setDone(false);
            blspTimerTaskInfo.setEnable(mIsEnable);
            // Exactly one of the two times holds the value; the other gets the "null" marker that
            // initTimer skips when reading.
            blspTimerTaskInfo.setOfftime(mSwitchState == 0 ? onTime : "null");
            blspTimerTaskInfo.setOntime(mSwitchState == 1 ? onTime : "null");

            // Day shift from the phone frame to the device frame, applied to the selected weekdays
            // before they are stored.
            int diffDay = BLDateUtils.getDiffDay(curPlugMills, curPlugMills - mDeviceInfo.getTimeDiff());
            blspTimerTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));

            // The whole list, including untouched tasks, is sent in one call.
            return BLSmartPlugUtils.setPeriodTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result is reported as a network error; a failed result shows the message for
            // its status code; success returns RESULT_OK to the caller and closes the screen.
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditRepeatTaskActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertEditRepeatTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertEditRepeatTaskActivity.this, result.getStatus()));
            } else {
                setResult(RESULT_OK, null);
                finish();
            }
        }
    }
}
