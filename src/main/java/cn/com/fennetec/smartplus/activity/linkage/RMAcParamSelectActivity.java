/*
 * Lets the user set an infrared air conditioner's power, mode, temperature and fan speed through
 * picker alerts, then save them as a command. Each picker writes into one shared BLIrdaConState
 * and calls initView to redraw the labels from it. init must run before the first initView because
 * it creates that state and the label arrays. Saving copies the state into a parameter map and
 * builds a readable name from the shown labels. It sends both, with the module and the caller's
 * component name, to DevCmdsTransferStationActivity.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;

public class RMAcParamSelectActivity extends TitleActivity {
    /**
     * Mode labels indexed by mode code 0 to 4; the order must match the switch in initView.
     */
    private String[]                          mModeStrs;
    /**
     * Sixteen temperature labels, index i standing for 18 + i degrees.
     */
    private String[]                          mTempStrs;
    /**
     * Fan speed labels indexed by speed code 0 to 3.
     */
    private String[]                          mWindStrs;
    private LinearLayout                      mPowerLayout;
    private TextView                          mPowerView;
    private TextView                          mModeView;
    private TextView                          mTempView;
    private TextView                          mWindView;
    private BLModuleInfo                      mModuleInfo;
    /**
     * Holds the edited settings; the pickers write to it, and initView and the save step read from
     * it.
     */
    private BLIrdaConState                    mBLIrdaConState;
    /**
     * Set true in init, so the mode, fan and temperature labels are always drawn.
     */
    private boolean                           mHasTemAc;
    private LinearLayout                      mOtherLayout;
    /**
     * Filled only on save, under the ac_ keys, and sent as INTENT_PARAM.
     */
    private HashMap<String,Object>                mParamValue     = new HashMap<String,Object>();
    /**
     * Component name received as INTENT_ACTION and passed on unchanged when saving.
     */
    private String                            mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_rm_ac_set_layout);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        // findView must run before setListener and init, which use the views; init must run before
        // initView, which reads the state that init creates.
        findView();
        setListener();
        init();
        initView();
    }

    private void findView() {
        mOtherLayout = (LinearLayout)findViewById(R.id.other_layout);
        mPowerLayout = (LinearLayout)findViewById(R.id.btn_power);
        mPowerView = (TextView)findViewById(R.id.power_view);
        mModeView = (TextView)findViewById(R.id.btn_mode);
        mTempView = (TextView)findViewById(R.id.btn_temp);
        mWindView = (TextView)findViewById(R.id.btn_wind);
    }

    private void setListener() {
        mPowerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert();
            }
        });
        mModeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showModuleSelectAlert();
            }
        });
        mTempView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showTempSelectAlert();
            }
        });
        mWindView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showWindSelectAlert();
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // Wind direction is copied too, though no control on this screen changes
                        // it.
                        mParamValue.put("ac_pwr", mBLIrdaConState.status);
                        mParamValue.put("ac_mode", mBLIrdaConState.mode);
                        mParamValue.put("ac_wind_speed", mBLIrdaConState.wind_speed);
                        mParamValue.put("ac_wind_direct", mBLIrdaConState.wind_direct);
                        mParamValue.put("ac_temp", mBLIrdaConState.temperature);
                        saveAcCode();
                    }
                });
    }

    private void saveAcCode() {
        String name = "";
        // Status 1 means on. The name then lists power, mode, temperature and fan speed joined by
        // 、, taking the mode and fan text from the labels on screen. Any other status yields just
        // the off string.
        if (mBLIrdaConState.status == 1) {
            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append(getString(R.string.str_scene_batch_switch_open));
            nameBuffer.append("、");
            nameBuffer.append(mModeView.getText().toString());
            nameBuffer.append(getString(R.string.str_devices_mode));
            nameBuffer.append("、");
            nameBuffer.append(getString(R.string.str_devices_temperature));
            // The temperature value is formatted into a Celsius string resource, for example 28
            // with the default state.
            nameBuffer.append(getString(R.string.str_devices_celsius_zh , mBLIrdaConState.temperature));
            nameBuffer.append("、");
            nameBuffer.append(getString(R.string.str_devices_wind_velocity));
            nameBuffer.append(mWindView.getText().toString());
            name = nameBuffer.toString();
        } else {
            name = getString(R.string.str_scene_batch_switch_close);
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ACTION", mComponentName);

        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // With CLEAR_TOP, if DevCmdsTransferStationActivity is already in the task, the activities
        // above it, this one included, are finished and it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 关闭其他activity
        startActivity(intent);
    }

    private void showPowerSelectAlert() {
        String[] powerStr = new String[] { getString(R.string.str_scene_batch_switch_open), getString(R.string.str_scene_batch_switch_close) };
        BLListAlert.showAlert(this, null, powerStr, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                // Row 0 is the on entry and maps to status 1; row 1 maps to 0.
                mBLIrdaConState.status = whichButton == 0 ? 1 : 0;
                initView();
            }
        });
    }

    private void showModuleSelectAlert() {
        BLListAlert.showAlert(this, null, mModeStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                // The row index is stored directly as the mode code, matching the order of
                // mModeStrs.
                mBLIrdaConState.mode = whichButton;
                initView();
            }
        });
    }

    private void showTempSelectAlert() {
        // The wheel works in offsets from 18 degrees: the default 28 opens at index 10, and
        // picking index 5 stores 23.
        BLWheelViewAlert.showAlert(this, mTempStrs, mBLIrdaConState.temperature - 18, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                mBLIrdaConState.temperature = whichButton + 18;
                initView();
            }
        });
    }

    private void showWindSelectAlert() {
        BLListAlert.showAlert(this, null, mWindStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                // The row index is the speed code, matching the order of mWindStrs.
                mBLIrdaConState.wind_speed = whichButton;
                initView();
            }
        });
    }

    private void initView() {
        setTitle(mModuleInfo.getName());
        // Redrawn after every pick; codes outside the switch ranges leave the previous label in
        // place.
        mPowerView.setText(mBLIrdaConState.status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);
        if (mHasTemAc) {
            switch (mBLIrdaConState.mode) {
            case 0:
                mModeView.setText(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                mModeView.setText(getString(R.string.str_devices_mode_refrigeration));
                break;
            case 2:
                mModeView.setText(getString(R.string.str_devices_mode_dehumidification));
                break;
            case 3:
                mModeView.setText(getString(R.string.str_devices_mode_ventilation));
                break;
            case 4:
                mModeView.setText(getString(R.string.str_devices_mode_heating));
                break;
            default:
                break;
            }
            switch (mBLIrdaConState.wind_speed) {
            case 0:
                mWindView.setText(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                mWindView.setText(getString(R.string.str_common_low));
                break;
            case 2:
                mWindView.setText(getString(R.string.str_common_middle));
                break;
            case 3:
                mWindView.setText(getString(R.string.str_common_high));
                break;
            default:
                break;
            }
            mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
        }
    }

    private void init() {
        mBLIrdaConState = new BLIrdaConState();
        // Defaults are 28 degrees, auto mode and auto fan; power status keeps the value
        // BLIrdaConState starts with.
        mBLIrdaConState.temperature = 28;
        mBLIrdaConState.mode = 0;
        mBLIrdaConState.wind_speed = 0;
        mHasTemAc = true;
        // Shows the mode, temperature and fan controls.
        mOtherLayout.setVisibility(View.VISIBLE);
        mModeStrs = new String[5];
        for (int i = 0; i < 5; i++) {
            switch (i) {
            case 0:
                mModeStrs[i] = getString(R.string.str_devices_mode_auto);
                break;
            case 1:
                mModeStrs[i] = getString(R.string.str_devices_mode_refrigeration);
                break;
            case 2:
                mModeStrs[i] = getString(R.string.str_devices_mode_dehumidification);
                break;
            case 3:
                mModeStrs[i] = getString(R.string.str_devices_mode_ventilation);
                break;
            case 4:
                mModeStrs[i] = getString(R.string.str_devices_mode_heating);
                break;
            default:
                break;
            }
        }
        // Sixteen entries cover 18 through 33 degrees inclusive.
        mTempStrs = new String[16];
        for (int i = 18; i <= 33; i++) {
            mTempStrs[i - 18] = i + getString(R.string.str_devices_celsius);
        }
        mWindStrs = new String[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
            case 0:
                mWindStrs[i] = getString(R.string.str_devices_mode_auto);
                break;
            case 1:
                mWindStrs[i] = getString(R.string.str_common_low);
                break;
            case 2:
                mWindStrs[i] = getString(R.string.str_common_middle);
                break;
            case 3:
                mWindStrs[i] = getString(R.string.str_common_high);
                break;
            default:
                break;
            }
        }
    }
}
