/*
 * Lets the user pick on/off values for a module's power and, when the device supports it, its
 * night light, as parameters for a scene command. mParamValue maps an interface name to 1 for on
 * or 0 for off. initData seeds it, initView renders it as text, and each choice in the list alert
 * writes to it and re-renders. Saving builds a display name and forwards the values, the module
 * and the passed-in component name to DevCmdsTransferStationActivity.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;

public class SpParamSelectActivity extends TitleActivity {

    private LinearLayout mPwrBtn;
    private LinearLayout mNLightBtn;
    private LinearLayout mNLightLayout;
    private TextView mPwrStateView;
    private TextView mNLightStateView;
    /**
     * Always holds "pwr". It holds "ntlight" only when the profile lists that interface.
     */
    private HashMap<String, Integer> mParamValue = new HashMap<String, Integer>();
    private BLModuleInfo mModuleInfo;
    private String mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scene_inf_dev_param_select_layout);
        setBackWhiteVisible();

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODEL");
        // The component name is not used here; it is passed back unchanged on save.
        mComponentName = getIntent().getStringExtra(
                "INTENT_ACTION");

        findView();
        setListener();
        // initData must run before initView, because initView unboxes mParamValue.get("pwr") and
        // would fail if the key were absent.
        initData();
        initView();

        setTitle(mModuleInfo.getName());
    }

    private void findView() {
        mPwrBtn = (LinearLayout) findViewById(R.id.btn_power);
        mNLightBtn = (LinearLayout) findViewById(R.id.btn_nlight_power);
        mNLightLayout = (LinearLayout) findViewById(R.id.nlight_layout);
        mPwrStateView = (TextView) findViewById(R.id.power_view);
        mNLightStateView = (TextView) findViewById(R.id.nlight_power_view);
    }

    private void setListener() {
        mPwrBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert("pwr");
            }
        });

        // The whole night-light row is the tap target.
        mNLightLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert("ntlight");
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save,
                getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        saveSelectStatus();
                    }
                });
    }

    private void saveSelectStatus() {

        // For example, power set to open and light set to close gives the power's "open" text,
        // then the light label, then the "close" text.
        String name = mPwrStateView.getText().toString();

        // The key exists only for devices with a night light, so the light part is added only for
        // those.
        if (mParamValue.containsKey("ntlight")) {
            name += getString(R.string.str_appliances_more_light) + mNLightStateView.getText().toString();
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // If the transfer station is already on the back stack, the activities above it are
        // cleared and it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showPowerSelectAlert(final String itf) {
        String[] powerStr = new String[]{
                getString(R.string.str_scene_batch_switch_open),
                getString(R.string.str_scene_batch_switch_close)};
        BLListAlert.showAlert(this, null, powerStr,
                new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int whichButton) {
                        // Item 0 is "open" and stores 1. Any other index, which here can only be
                        // "close", stores 0.
                        switch (whichButton) {
                            case 0:
                                mParamValue.put(itf, 1);
                                break;
                            default:
                                mParamValue.put(itf, 0);
                                break;
                        }
                        initView();
                    }
                });
    }

    private void initData() {
        // Power defaults to on before the user changes anything.
        mParamValue.put("pwr", 1);

        BLDevProfileInfo profile = BLProfileTools
                .queryProfileInfoByDid(mModuleInfo.getDid());
        // The profile is looked up by did, and only its first suid is checked. When "ntlight" is
        // found, the row is shown and the light also defaults to on.
        if ((profile != null)
                && (((BLDevSuidInfo) profile.getSuids().get(0)).getIntfsList()
                .contains("ntlight"))) {
            mNLightLayout.setVisibility(View.VISIBLE);
            mParamValue.put("ntlight", 1);
        }

    }

    private void initView() {
        // The stored Integer is unboxed and compared with 1; any other value is shown as closed.
        if (mParamValue.get("pwr") == 1) {
            mPwrStateView.setText(R.string.str_scene_batch_switch_open);
        } else {
            mPwrStateView.setText(R.string.str_scene_batch_switch_close);
        }
        if (mParamValue.containsKey("ntlight")) {
            if (mParamValue.get("ntlight") == 1) {
                mNLightStateView.setText(R.string.str_scene_batch_switch_open);
            } else {
                mNLightStateView.setText(R.string.str_scene_batch_switch_close);
            }
        }
    }
}
