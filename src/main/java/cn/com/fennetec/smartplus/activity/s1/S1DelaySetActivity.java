/*
 * Edits the keep-time settings of an IFTTT action received in the intent and returns it to the
 * caller. The caller gets the edited object in the result under the same key with RESULT_OK, and
 * the screen then closes. A checkbox turns the setting on or off and shows or hides the time
 * picker. The checkbox state decides whether the picker's hour and minute are saved or both are
 * set to zero.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class S1DelaySetActivity extends TitleActivity {
    private CheckBox mDelayEnableBox;
    private LinearLayout mTimeLayout;
    private TimePicker mTimePicker;
    private S1CloudIftttInfo mIfttt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_delay_set_layout);
        setTitle(R.string.str_s1_set_keep_time);
        setBackWhiteVisible();

        // Without this extra, initView and the save handler fail on a null mIfttt.
        mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        findView();
        setListener();
        // Blocking descendant focus stops the picker's fields from taking keyboard focus, so the
        // time is changed only by scrolling.
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mTimePicker.setIs24HourView(true);
        initView();
    }

    private void findView() {
        mDelayEnableBox = (CheckBox) findViewById(R.id.btn_delay_enable);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);
    }

    private void setListener() {
        mDelayEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    mTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The enable flag is stored as 1 or 0, the same encoding initView reads back with
                // getKeepEnable() == 1.
                mIfttt.setKeepEnable(mDelayEnableBox.isChecked() ? 1 : 0);
                if (mDelayEnableBox.isChecked()) {
                    mIfttt.setKeepHour(mTimePicker.getCurrentHour());
                    mIfttt.setKeepMin(mTimePicker.getCurrentMinute());
                } else {
                    // When the setting is disabled, the stored time is reset to 0:00 instead of
                    // keeping what the picker shows.
                    mIfttt.setKeepHour(0);
                    mIfttt.setKeepMin(0);
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);
                S1DelaySetActivity.this.setResult(Activity.RESULT_OK, intent);
                back();
            }
        });
    }

    private void initView() {
        // The listener is already attached, so setChecked can fire it. The explicit visibility
        // below also covers the case where the checked state does not change.
        mDelayEnableBox.setChecked(mIfttt.getKeepEnable() == 1);
        if (mDelayEnableBox.isChecked()) {
            mTimeLayout.setVisibility(View.VISIBLE);
        } else {
            mTimeLayout.setVisibility(View.GONE);
        }
        // The picker is loaded even while hidden, so turning the setting on shows the saved time.
        mTimePicker.setCurrentHour(mIfttt.getKeepHour());
        mTimePicker.setCurrentMinute(mIfttt.getKeepMin());
    }

}
