/*
 * Shows a cloud-supplied sensor record for a gateway device, lets the user toggle an at-home
 * protect value, and on "next" sends the sensor to the device. onCreate reads the device and the
 * sensor record from intent extras. The save runs in an AsyncTask: doInBackground turns the cloud
 * record into an S1SensorInfo, writes the record to a local file, encodes it with the shared
 * parser and sends it through dnaPassthrough. onPostExecute parses the reply as a sensor list,
 * finds the entry with the same device id and opens S1AddModuleActivity with it. mProtect is
 * shared state between the toggle button and the background task.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSubSensorInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class S1AddSensorActivity extends TitleActivity{
    private BLDeviceInfo mDeviceInfo;
    private ImageButton mBtnS1WarningAtHome;
    private RelativeLayout mWarningLayoutAtHome;
    private BLNetWorkDataParser mBlNetworkDataParse;
    /**
     * Holds 2 (switch off) or 3 (switch on); the toggle flips between them and the save task sends
     * it as the protect value.
     */
    private int mProtect = 2;
    /**
     * Read from the "INTENT_INDEX" extra; initView does nothing when it is null, while the save
     * task reads it without that check.
     */
    private S1CloudSensorInfo mAddS1CloudSensorInfo;
    private TextView mS1VenderName;
    private TextView mS1AccessoriesType; // 类型

    private TextView mS1AccessoriesID; // ID
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_accessories_layout);
        setTitle(R.string.s1_accessories_info, getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        // The same extra keys are used again when the next activity is started.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mAddS1CloudSensorInfo = (S1CloudSensorInfo) getIntent().getSerializableExtra("INTENT_INDEX");
        // The order matters: findView binds the views that setListener and initView then use.
        findView();
        setListener();
        initView();
    }

    private void initView() {
        if (mAddS1CloudSensorInfo != null) {
            mS1VenderName.setText(mAddS1CloudSensorInfo.getVendor_name());
            mS1AccessoriesType.setText(mAddS1CloudSensorInfo.getProduct_name());
            // The device id string is parsed as a decimal long before BLCommonUtils.tenTo16_2
            // formats it, so a non-numeric id throws NumberFormatException here.
            mS1AccessoriesID.setText(BLCommonUtils.tenTo16_2(Long.parseLong(mAddS1CloudSensorInfo.getDevice_id())));
            
            // For product ids 145 and 81 the whole at-home row is hidden. Otherwise the first
            // sub-sensor's protect_set decides: "1" hides only the button, and any other value
            // shows it in its current state, which starts as off. This branch needs at least one
            // sub-sensor.
            if (Integer.parseInt(mAddS1CloudSensorInfo.getProduct_id()) == 145) {
                mWarningLayoutAtHome.setVisibility(View.GONE);
            } else if (Integer.parseInt(mAddS1CloudSensorInfo.getProduct_id()) == 81) {
                mWarningLayoutAtHome.setVisibility(View.GONE);
            } else {
                if (mAddS1CloudSensorInfo.getSensor().get(0).getProtect_set().equals("1")) {
                    mBtnS1WarningAtHome.setVisibility(View.GONE);
                } else {
                    initProtectBtn();
                }
            }
        }
    }
    private void findView() {
        mS1VenderName = (TextView) findViewById(R.id.s1_vender_name_view);
        mS1AccessoriesType = (TextView) findViewById(R.id.s1_accessories_type_view);
        mS1AccessoriesID = (TextView) findViewById(R.id.s1_accessories_id);

        mBtnS1WarningAtHome = (ImageButton) findViewById(R.id.btn_s1_at_home_warning);
        mWarningLayoutAtHome = (RelativeLayout) findViewById(R.id.at_home_warning_layout);
    }
    private void setListener() {
        mBtnS1WarningAtHome.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View view) {
                // Example: the first tap moves 2 to 3 and shows switch_on, and a second tap moves
                // it back to 2 and switch_off.
                if (mProtect == 2) {
                    mProtect = 3;
                } else {
                    mProtect = 2;
                }
                initProtectBtn();
            }
        });
        
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Runs on the application's shared executor rather than AsyncTask's default serial
                // one.
                new SaveSensorTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }
    /**
     * Only redraws the button from mProtect; it never changes mProtect itself.
     */
    private void initProtectBtn() {
        if (mProtect == 3) {
            mBtnS1WarningAtHome.setBackgroundResource(R.drawable.switch_on);
        } else {
            mBtnS1WarningAtHome.setBackgroundResource(R.drawable.switch_off);
        }
    }
    
    private class SaveSensorTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        private BLProgressDialog mBLProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the work starts; onPostExecute dismisses it on every
            // path.
            mBLProgressDialog = BLProgressDialog.createDialog(S1AddSensorActivity.this, R.string.save);
            mBLProgressDialog.show();
        }
        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            BLPassthroughResult s1AddNewSensorResult = null;
            // Any exception from parsing, file writing or sending is swallowed, so the result
            // stays null and onPostExecute shows the network error toast.
            try {
                S1SensorInfo sensorInfo = new S1SensorInfo();
                sensorInfo.setDevice_id(Long.parseLong(mAddS1CloudSensorInfo.getDevice_id()));
                // The name sent is the UTF-8 bytes of the product name, not the vendor name.
                sensorInfo.setName(mAddS1CloudSensorInfo.getProduct_name().getBytes("utf-8"));
                // The password string is read as base 16, so "1a2b" gives 6699.
                sensorInfo.setPrivate_key(Long.parseLong(mAddS1CloudSensorInfo.getS1_pwd(), 16));
                sensorInfo.setProduct_id(Long.parseLong(mAddS1CloudSensorInfo.getProduct_id()));
                sensorInfo.setVendor_id(Long.parseLong(mAddS1CloudSensorInfo.getVendor_id()));
                // The sensor-level alarm reuses the first sub-sensor's protect_set, the same value
                // initView checks.
                sensorInfo.setAlarm(Integer.parseInt((mAddS1CloudSensorInfo.getSensor().get(0).getProtect_set())));
                sensorInfo.setProtect(mProtect);
                ArrayList<S1SubSensorInfo> subSensorList = new ArrayList<S1SubSensorInfo>();
                for (S1CloudSubSensorInfo sensor : mAddS1CloudSensorInfo.getSensor()) {
                    S1SubSensorInfo subSensorInfo = new S1SubSensorInfo();
                    // Empty alarm, trend, value and delay strings default to 0, while len, master
                    // and offset have no default and throw on an empty string.
                    subSensorInfo.setAlarm(TextUtils.isEmpty(sensor.getS1_alarm()) ? 0 : Integer.parseInt(sensor.getS1_alarm()));
                    subSensorInfo.setAlarm_tread(TextUtils.isEmpty(sensor.getS1_alarm_trend()) ? 0 : Integer.parseInt(sensor.getS1_alarm_trend()));
                    subSensorInfo.setAlarm_value(TextUtils.isEmpty(sensor.getS1_alarm_value()) ? 0 : Integer.parseInt(sensor.getS1_alarm_value()));
                    subSensorInfo.setDelay(TextUtils.isEmpty(sensor.getS1_delay()) ? 0 : Integer.parseInt(sensor.getS1_delay()));
                    subSensorInfo.setLen(Integer.parseInt(sensor.getS1_len()));
                    subSensorInfo.setMaster(Integer.parseInt(sensor.getMaster()));
                    subSensorInfo.setOffset(Integer.parseInt(sensor.getS1_offset()));
                    subSensorList.add(subSensorInfo);
                }
                sensorInfo.setSub(subSensorList);
                //add local
                S1SensorUnit s1SensorUnit = new S1SensorUnit(S1AddSensorActivity.this);
                // The record is stored locally before the device command is sent, so it stays
                // stored even when the passthrough fails or throws.
                s1SensorUnit.saveSensorInfoToLoaclFile(mAddS1CloudSensorInfo);
                //add to s1
                byte[] addS1NewSensor = mBlNetworkDataParse.s1AddNewSensor(sensorInfo);
                // The encoded bytes are sent to the device identified by its did, and the returned
                // result carries both the status and the reply data.
                s1AddNewSensorResult = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, addS1NewSensor);
            } catch (Exception e) {
            }
            return s1AddNewSensorResult;
        }
        
        @Override
        protected void onPostExecute(BLPassthroughResult passResponse) {
            super.onPostExecute(passResponse);
            if (passResponse != null && passResponse.succeed()) {
                // The reply data is parsed as the device's full sensor list, and the new sensor is
                // picked out by matching device ids.
                List<S1SensorInfo> s1SensorList = mBlNetworkDataParse.s1ParseSensorList(passResponse.getData());
                S1SensorInfo addedS1SensorInfo = null;
                if (s1SensorList != null) {
                    for (S1SensorInfo s1SensorInfo : s1SensorList) {
                        if (s1SensorInfo.getDevice_id() == Long.parseLong(mAddS1CloudSensorInfo.getDevice_id())) {
                            addedS1SensorInfo = s1SensorInfo;
                            break;
                        }
                    }
                }
                // When no matching entry is found, the only effect is dismissing the dialog, with
                // no navigation or message.
                if (addedS1SensorInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_INDEX", addedS1SensorInfo);
                    intent.setClass(S1AddSensorActivity.this, S1AddModuleActivity.class);
                    startActivity(intent);
                }
            } else {
                // A non-null failed result is shown as a message for its status code. A null
                // result, from an exception or no reply, falls back to the generic network error.
                if (passResponse != null) {
                    BLCommonUtils.toastShow(S1AddSensorActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddSensorActivity.this, passResponse.getStatus()));
                } else {
                    BLCommonUtils.toastShow(S1AddSensorActivity.this, R.string.err_network);
                }
            }
            mBLProgressDialog.dismiss();
        }
    }
}
