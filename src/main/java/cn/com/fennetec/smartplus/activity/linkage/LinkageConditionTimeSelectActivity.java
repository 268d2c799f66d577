/*
 * Lets the user choose a from–to time range and returns it to the caller as "HH:MM:00-HH:MM:00",
 * together with the position it was opened with. An incoming value presets both pickers; otherwise
 * they start at 00:00 and 23:59. Picker listeners keep the four hour and minute fields current.
 * Save checks that the start is not later than the end before setting the result and closing.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.view.BLTimerPicker;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class LinkageConditionTimeSelectActivity extends TitleActivity {
    private BLTimerPicker mFromTimeView;
    private BLTimerPicker mToTimeView;

    /**
     * The incoming range text from INTENT_VALUE; null when the caller sends none.
     */
    private String mTimeStr;
    /**
     * Passed back unchanged so the caller knows which entry was edited; -1 if none was given.
     */
    private int mPosition;

    /**
     * The defaults cover 00:00 to 23:59 when no value is supplied or parsing fails early.
     */
    private int mStartHour = 0;
    private int mStartMin = 0;
    private int mEndHour = 23;
    private int mEndMin = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linkage_condition_time_select_layout);
        setTitle(R.string.str_time);
        setBackWhiteVisible();
        mTimeStr = getIntent().getStringExtra("INTENT_VALUE");
        mPosition = getIntent().getIntExtra("INTENT_POSITION", -1);
        // initDataView runs before setListener, so setting the pickers there does not pass through
        // the change listeners. The fields already hold the parsed values.
        findView();
        initDataView();
        setListener();
    }

    /**
     * 所有控件实例化
     */
    private void findView() {
        mFromTimeView = (BLTimerPicker) findViewById(R.id.form_time_view);
        mToTimeView = (BLTimerPicker) findViewById(R.id.to_time_view);
    }

    private void setListener() {
        mFromTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mStartHour = hourOfDay;
                mStartMin = minute;
            }
        });

        mToTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHour = hourOfDay;
                mEndMin = minute;
            }
        });

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Times are compared as minutes of the day. An equal start and end is accepted,
                // but 20:00 to 06:00 (1200 > 360) is rejected, so a range cannot cross midnight.
                if (mStartHour * 60 + mStartMin > mEndHour * 60 + mEndMin) {
                    BLCommonUtils.toastShow(LinkageConditionTimeSelectActivity.this, R.string.str_error_time_setting);
                } else {
                    // Seconds are always written as 00; for example, 8:05 to 18:30 gives
                    // "08:05:00-18:30:00".
                    String dataStr = String.format("%02d:%02d:00-%02d:%02d:00", mStartHour, mStartMin, mEndHour, mEndMin);
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_VALUE", dataStr);
                    intent.putExtra("INTENT_POSITION", mPosition);
                    setResult(RESULT_OK, intent);
                    back();
                }
            }
        });
    }

    /**
     * 控件赋值
     */
    private void initDataView() {
        try {
            if (mTimeStr != null) {
                // Expects "HH:MM:SS-HH:MM:SS" and ignores the seconds, so "08:30:00-18:00:00" sets
                // 8, 30, 18 and 0. Any parse error is swallowed. Fields assigned before the error
                // keep their new values, and the rest keep their defaults.
                String[] times = mTimeStr.split("-");
                String[] startTimes = times[0].split(":");
                String[] endTimes = times[1].split(":");
                mStartHour = Integer.parseInt(startTimes[0]);
                mStartMin = Integer.parseInt(startTimes[1]);
                mEndHour = Integer.parseInt(endTimes[0]);
                mEndMin = Integer.parseInt(endTimes[1]);
            }
        } catch (Exception e) {

        }
        mFromTimeView.setCurrentHour(mStartHour);
        mFromTimeView.setCurrentMinute(mStartMin);
        mToTimeView.setCurrentHour(mEndHour);
        mToTimeView.setCurrentMinute(mEndMin);
    }
}
