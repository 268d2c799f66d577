/*
 * Shows one checkbox that reads and writes the vibrate flag in the shared AppContents settings.
 * Each toggle is stored immediately, with no save step.
 */
package cn.com.fennetec.smartplus.activity.set;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;

public class SystemSetActivity extends TitleActivity {

    private CheckBox mShakeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_set_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();

        findView();
        setListener();
        // Runs after setListener, so setChecked fires the listener and writes the loaded value
        // straight back to settings.
        initView();
    }

    private void findView() {
        mShakeBox = (CheckBox) findViewById(R.id.check_shake);
    }

    private void setListener() {
        mShakeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every check change, including the one from initView, is written to the shared
                // settings at once.
                AppContents.getSettingInfo().setRmVibrate(isChecked);
            }
        });
    }

    private void initView() {
        mShakeBox.setChecked(AppContents.getSettingInfo().rmIsVibrate());
    }
}
