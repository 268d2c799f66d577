/*
 * Shows the devices passed in by the previous screen, one row each with name, MAC, an add button
 * and an identify button. Add records a statistics event and hands the device, with the room and
 * product info from the intent, to DeviceConfigTask. Identify runs IdentifyDevTask in the
 * background. That task registers the device with the SDK controller and sends it visible test
 * commands chosen by its profile category. The identify button appears only for SP or RM profiles,
 * which are the two categories the task sends commands to.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.DeviceConfigTask;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigDevListActivity extends TitleActivity {
    private ListView mDevListView;
    private BLRoomInfo mRoomInfo;
    private ProductInfoResult.ProductDninfo mProductinfo;
    /**
     * Replaced in onCreate by the list from the intent, so this empty list is only a placeholder;
     * the adapter is built over whichever list is held at that moment.
     */
    private List<BLDNADevice> mConfigSuccDevList = new ArrayList<BLDNADevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_device_configuration_list);
        setContentView(R.layout.dev_config_dev_list_layout);
        setBackWhiteVisible();
        // Room and product info are not used by this screen itself; they are kept only to be
        // handed to DeviceConfigTask when a device is added.
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mConfigSuccDevList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");
        findView();
        mDevListView.setAdapter(new DevListAdapter(this, mConfigSuccDevList));
    }

    private void findView() {
        mDevListView = (ListView) findViewById(R.id.dev_listView);
    }

    /**
     * 设备激活成功
     */
    private void configSuccessDev(BLDNADevice devInfo) {
        // Records a "config_dev" event carrying only the device id, then starts DeviceConfigTask
        // on the shared application executor and returns without waiting for it.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("did", devInfo.getDid());
        BLAppStatsticUtils.setEventOnClick("config_dev", dataMap);
        new DeviceConfigTask(this, mRoomInfo, mProductinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, devInfo);
    }


    /**
     * 开关识别
     */
    private class IdentifyDevTask extends AsyncTask<BLDNADevice, Void, BLBaseResult> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each task instance owns
         * exactly one dialog.
         */
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(DeviceConfigDevListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLDNADevice... params) {
            // Only the first device passed to execute is used.
            BLDNADevice probeDevInfo = params[0];
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(probeDevInfo.getPid());
            BLStdControlResult result = null;
            // With no profile for the device's pid, no command is sent and the task returns null.
            if (profileInfo != null) {
                // The device is added to the SDK controller so dnaControl can address it by did,
                // followed by a one-second pause before the first command.
                BLLet.Controller.addDevice(probeDevInfo);
                SystemClock.sleep(1000);
                // SP-category devices are switched on and then off. Only the result of the off
                // command is kept and returned, and the device is left added to the controller.
                if (BLDevSrvConstans.isSPCategory(profileInfo.getSrvs())) {                //SP类设备
                    BLStdControlParam param = BLDevCtrDataUtils.pwrSet(1);
                    BLLet.Controller.dnaControl(probeDevInfo.getDid(), null, param);

                    param = BLDevCtrDataUtils.pwrSet(0);
                    result = BLLet.Controller.dnaControl(probeDevInfo.getDid(), null, param);
                } else {
                    // Any device that is not SP-category is removed from the controller
                    // afterwards, and the result stays null. RM-category devices first receive one
                    // fixed IR code.
                    if (BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {        //RM类设备
                        BLStdControlParam param = BLDevCtrDataUtils.rmIrControl("2600240009000acd070004be07750b130700018007000b2e08000769090004740810092009000d0500000000");
                        BLLet.Controller.dnaControl(probeDevInfo.getDid(), null, param);
                    }
                    BLLet.Controller.removeDevice(probeDevInfo.getDid());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult response) {
            super.onPostExecute(response);
            // The returned result is not inspected, so identify shows no success or failure
            // message; only the dialog is closed, and not while the activity is finishing.
            if (!DeviceConfigDevListActivity.this.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    private class DevListAdapter extends ArrayAdapter<BLDNADevice> {

        public DevListAdapter(Context context, List<BLDNADevice> objects) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. The ViewHolder is stored in the row's tag so the child views are
            // looked up only once per inflated row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_config_item_layout, null);
                viewHolder.devNameView = (TextView) convertView.findViewById(R.id.device_name_view);
                viewHolder.devMacView = (TextView) convertView.findViewById(R.id.device_mac_view);
                viewHolder.identifyBtn = (Button) convertView.findViewById(R.id.btn_identify);
                viewHolder.addBtn = (Button) convertView.findViewById(R.id.btn_add);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.devMacView.setText(getItem(position).getMac());
            viewHolder.devNameView.setText(getItem(position).getName());
            // Listeners are set again on every call, capturing the current position, so a recycled
            // row acts on the device it now shows rather than the one it was created for.
            viewHolder.addBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    configSuccessDev(getItem(position));
                }
            });
            viewHolder.identifyBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    new IdentifyDevTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,getItem(position));
                }
            });
            // Reset to invisible on every call because a recycled row may have shown the button
            // for a previous device. It is made visible again only when the device's profile is RM
            // or SP.
            viewHolder.identifyBtn.setVisibility(View.INVISIBLE);
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(getItem(position).getPid());
            if(profileInfo != null && (BLDevSrvConstans.isRMCategory(profileInfo.getSrvs()) || BLDevSrvConstans.isSPCategory(profileInfo.getSrvs()))){
                viewHolder.identifyBtn.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView devNameView;
            TextView devMacView;
            Button identifyBtn;
            Button addBtn;
        }
    }
}
