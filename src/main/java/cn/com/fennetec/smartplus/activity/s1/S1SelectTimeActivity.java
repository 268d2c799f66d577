/*
 * Edits the timer part of an S1 rule object passed in by intent, together with the device it
 * belongs to. Times are shown in phone-side form and stored in device-side form; the two are
 * converted by adding or subtracting the device's time difference, and week flags are shifted by
 * the resulting day difference. onCreate binds the views and listeners, then initView fills them
 * from the rule. The hour, week and delay sub-screens report back through onActivityResult with
 * request codes 1, 2 and 3. Save puts the edited rule in the result and closes the screen.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.SelectHourActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class S1SelectTimeActivity extends TitleActivity {

    private CheckBox mTimeEnableBox;
    private LinearLayout mSetWeekLayout;
    private LinearLayout mTimeLayout;
    private LinearLayout mDelayLayout;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mWeekTime;
    private TextView mDelayTime;
    private TextView mNextDayView;
    private BLDeviceInfo mDeviceInfo;
    private S1CloudIftttInfo mIfttt;
    /**
     * Day labels, indexed in the same order as the entries of mWeeks; getweeks reads them by
     * position.
     */
    private String[] mWeeksDay;
    /**
     * Week flags in phone-side form, where an entry of 1 marks a selected day. They are handed to
     * the week picker and converted to device-side form before being stored in the rule.
     */
    private int[] mWeeks;
    /**
     * Start time in millis, shifted by the device time difference. It serves as the reference for
     * the day shift whenever weeks are converted to device form.
     */
    private long mStart;
    private long mEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_time_layout);
        setTitle(R.string.str_s1_set_time, getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        // Both extras are required, because later code dereferences mDeviceInfo and mIfttt without
        // null checks.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
                "INTENT_DEVICE");
        mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra(
                "INTENT_ACTION");
        // Must be loaded before initView, since getweeks indexes into this array.
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        findView();
        setListener();
        // The views must be bound before listeners are set and before initView uses them.
        // Listeners are attached before initView, so its setChecked call can fire the checkbox
        // listener, which writes back the same enable value.
        initView();
    }

    private void findView() {
        mSetWeekLayout = (LinearLayout) findViewById(R.id.set_weeks_layout);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mDelayLayout = (LinearLayout) findViewById(R.id.delay_layout);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mWeekTime = (TextView) findViewById(R.id.weeks);
        mDelayTime = (TextView) findViewById(R.id.delay_view);
        mNextDayView = (TextView) findViewById(R.id.the_next_day_view);
        mTimeEnableBox = (CheckBox) findViewById(R.id.btn_time_enable);
    }

    private void setListener() {
        mTimeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the rule's enable flag at once, so the copy sent to the delay screen
                // already reflects the toggle.
                mTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mSetWeekLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mIfttt.setTimerEnable(isChecked ? 1 : 0);
            }
        });
        mTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(S1SelectTimeActivity.this, SelectHourActivity.class);
                intent.putExtra("INTENT_START_TIME", mStartTime.getText().toString());
                intent.putExtra("INTENT_END_TIME", mEndTime.getText().toString());
                // Request code 1 is matched in onActivityResult. The picker receives the currently
                // shown times so it opens on them.
                startActivityForResult(intent, 1);
            }
        });
        mSetWeekLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The week picker opens only while the timer is enabled.
                if (mTimeEnableBox.isChecked()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_ADD_TIMER", mWeeks);
                    intent.setClass(S1SelectTimeActivity.this, S1SelectWeeksActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });
        mDelayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(S1SelectTimeActivity.this, S1DelaySetActivity.class);
                intent.putExtra("INTENT_ACTION", mIfttt);
                startActivityForResult(intent, 3);
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white)
                , new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // Reads the checkbox again rather than relying on the listener having run.
                        mIfttt.setTimerEnable(!mTimeEnableBox.isChecked() ? 0 : 1);
                        // Each "HH:mm" text is parsed and shifted by the device time difference
                        // into millis, and entries 3 and 4 of the date array become the
                        // device-side hour and minute. Any exception is swallowed, so on
                        // unparsable text the rule keeps its earlier times and is still saved.
                        try {
                            String[] onTime = mStartTime.getText().toString().split(":");
                            mStart = BLDateUtils.dateToMillis(Integer.parseInt(onTime[0]), Integer.parseInt(onTime[1]), 0) + mDeviceInfo.getTimeDiff();
                            int[] tStart = BLDateUtils.millsToDateArray(mStart);
                            mIfttt.setStartTimerHour(tStart[3]);
                            mIfttt.setStartTimerMin(tStart[4]);
                            String[] closeTime = mEndTime.getText().toString().split(":");
                            mEnd = BLDateUtils.dateToMillis(Integer.parseInt(closeTime[0]), Integer.parseInt(closeTime[1]), 0) + mDeviceInfo.getTimeDiff();
                            int[] tEnd = BLDateUtils.millsToDateArray(mEnd);
                            mIfttt.setEndTimerHour(tEnd[3]);
                            mIfttt.setEndTimerMin(tEnd[4]);
                        } catch (Exception e) {
                        }
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ACTION", mIfttt);
                        setResult(Activity.RESULT_OK, intent);
                        back();
                    }
                });
    }

    private void initView() {
        // Only the value 1 counts as enabled; any other value shows the disabled state.
        if (mIfttt.getTimerEnable() == 1) {
            mTimeLayout.setVisibility(View.VISIBLE);
            mSetWeekLayout.setVisibility(View.VISIBLE);
            mTimeEnableBox.setChecked(true);
        } else {
            mTimeLayout.setVisibility(View.GONE);
            mSetWeekLayout.setVisibility(View.GONE);
            mTimeEnableBox.setChecked(false);
        }
        // This is the reverse conversion: subtracting the time difference turns the stored
        // device-side times into phone-side times for display.
        mStart = BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0) - mDeviceInfo.getTimeDiff();
        int[] tStart = BLDateUtils.millsToDateArray(mStart);
        int startHour = tStart[3];
        int startMin = tStart[4];
        mStartTime.setText(BLDateUtils.toTime(startHour, startMin));
        mEnd = BLDateUtils.dateToMillis(mIfttt.getEndTimerHour(), mIfttt.getEndTimerMin(), 0) - mDeviceInfo.getTimeDiff();
        int[] tEnd = BLDateUtils.millsToDateArray(mEnd);
        int endHour = tEnd[3];
        int endMin = tEnd[4];
        mEndTime.setText(BLDateUtils.toTime(endHour, endMin));
        // A start at or after the end means the window crosses midnight. For example, 22:00 to
        // 06:00 gives 1320 >= 360, so the next-day label is shown. Equal times also count as next
        // day.
        if (startHour * 60 + startMin >= endHour * 60 + endMin) {
            mNextDayView.setVisibility(View.VISIBLE);
        } else {
            mNextDayView.setVisibility(View.GONE);
        }
        // The day difference between the device-side start and the phone-side mStart gives the
        // shift that turns the stored device weeks into phone-side flags.
        mWeeks = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.getWeek(), BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0), mStart));
        // Keep mStart on the device side, as the pickers expect when converting weeks back.
        mStart = BLDateUtils.dateToMillis(startHour, startMin, 0) + mDeviceInfo.getTimeDiff();
        mWeekTime.setText(getweeks(mWeeks));
        // The keep hour and minute are shown only when keeping is enabled; otherwise a generic
        // label appears.
        if (mIfttt.getKeepEnable() == 1) {
            mDelayTime.setText(getString(R.string.format_delay_time, mIfttt.getKeepHour(), mIfttt.getKeepMin()));
        } else {
            mDelayTime.setText(R.string.more_set);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. On RESULT_OK, data is dereferenced without a null check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String startTime = data.getStringExtra("INTENT_START_TIME");
                String endTime = data.getStringExtra("INTENT_END_TIME");
                mStartTime.setText(startTime);
                mEndTime.setText(endTime);
                try {
                    String[] onTime = startTime.split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(onTime[0]), Integer.parseInt(onTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] tStart = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.setStartTimerHour(tStart[3]);
                    mIfttt.setStartTimerMin(tStart[4]);
                    String[] closeTime = endTime.split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(closeTime[0]), Integer.parseInt(closeTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] tEnd = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.setEndTimerHour(tEnd[3]);
                    mIfttt.setEndTimerMin(tEnd[4]);
                    // Like initView, this comparison uses the phone-side picked times and not the
                    // shifted ones.
                    if (Integer.parseInt(onTime[0]) * 60 + Integer.parseInt(onTime[1]) >= Integer.parseInt(closeTime[0]) * 60 + Integer.parseInt(closeTime[1])) {
                        mNextDayView.setVisibility(View.VISIBLE);
                    } else {
                        mNextDayView.setVisibility(View.GONE);
                    }
                    // Changing the times can move the device-side start to another day, so the
                    // device weeks are recomputed from mWeeks using the new mStart.
                    mIfttt.setWeek(BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, BLDateUtils.getDiffDay(mStart, System.currentTimeMillis())));
                } catch (Exception e) {
                }
            } else if (requestCode == 2) {
                mWeeks = data.getIntArrayExtra("INTENT_ADD_TIMER");
                mWeekTime.setText(getweeks(mWeeks));
                // The extra is read a second time here; it is the same array just stored in
                // mWeeks.
                mIfttt.setWeek(BLDateUtils.getNewWeeksFromPhoneToDevice(data.getIntArrayExtra("INTENT_ADD_TIMER"), BLDateUtils.getDiffDay(mStart, System.currentTimeMillis())));
            } else if (requestCode == 3) {
                // The delay screen returns the whole rule. It replaces mIfttt, and initView runs
                // again to refresh every view from it.
                mIfttt = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                initView();
            }

        }
    }

    /**
     * Joins the labels of the days flagged 1 with commas and drops the trailing comma, so
     * [1,0,1,0,0,0,0] gives the first and third labels. No selected days gives the current-day
     * text, and all selected gives the every-day text. weeks must not be longer than mWeeksDay.
     */
    private String getweeks(int[] weeks) {
        StringBuffer weekDay = new StringBuffer();
        boolean all = true;

        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                weekDay.append(mWeeksDay[i]).append(",");
            } else {
                all = false;
            }
        }
        // The emptiness test comes first, so an empty weeks array, which leaves all set to true,
        // still yields the current-day text instead of every day.
        return TextUtils.isEmpty(weekDay) ? getString(R.string.excute_current_day) : all ? getString(R.string.every_day) : weekDay.toString().substring(0, weekDay.toString().lastIndexOf(","));
    }

}
