/*
 * Shows a settings screen for one device and its module, with entries for editing the module's
 * appearance, its room, the standby-power setting and the firmware. The device and module come
 * from the launching intent, and the room is loaded from the local database using the module's
 * room id. The standby row is shown only when the device profile lists the "standbypower"
 * interface. In that case a background task quietly fills in the current standby state, and later
 * taps reuse that cached state. Replies from the editors, under request codes 5 and 10, refresh
 * the module or the standby state, and going back hands the current module to the caller.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.StandbyActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.module.EditModuleRoomActivity;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.dev.data.BLStandbyInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;

public class SpMoreActivity extends TitleActivity {

    private ImageView mModuleIconView;
    private TextView mUserRoomView;
    private RelativeLayout mUserRoomLayout;
    private RelativeLayout mMouduleSetLayout;
    /**
     * Null means the standby state has not been loaded yet, or the last load failed. The standby
     * click handler uses this to choose between querying the device and opening the standby screen
     * directly.
     */
    private BLStandbyInfo mStandbyInfo = null;
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private BLRoomInfo mBLRoomInfo;
    private TextView mStandbyEnableView;
    private LinearLayout mStadbyLayout;
    private Button mWchetButton;
    private Button mFWUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sp_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();

        // The module is read under "INTENT_MODEL", but the editors below are given it under
        // "INTENT_MODULE", and back() returns it under "INTENT_MODEL" again.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
                "INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODEL");

        // Views must be bound before the listeners are attached and before initView writes into
        // them.
        findView();
        setListener();
        initView();
    }

    private void findView() {

        mModuleIconView = (ImageView) findViewById(R.id.module_icon_iv);
        mUserRoomView = (TextView) findViewById(R.id.user_room_view);
        mStandbyEnableView = (TextView) findViewById(R.id.standby_enable_view);

        mUserRoomLayout = (RelativeLayout) findViewById(R.id.layout_user_room);
        mStadbyLayout = (LinearLayout) findViewById(R.id.stadby_layout);
        mMouduleSetLayout = (RelativeLayout) findViewById(R.id.module_layout);

        mWchetButton = (Button) findViewById(R.id.btn_wchat);
        mFWUpdate = (Button) findViewById(R.id.btn_fw_update);

    }

    private void setListener() {

        mMouduleSetLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                // This assumes the intent supplied a module, since its ids are read as soon as the
                // row is tapped.
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_icon", dataMap);

                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.setClass(SpMoreActivity.this, SPApplianceEditActivity.class);
                // Request code 5 is shared with the room editor, and onActivityResult handles both
                // replies the same way.
                startActivityForResult(intent, 5);
            }
        });

        mStadbyLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // With nothing cached, the task runs with its dialog shown, and on success it
                // opens the standby screen from onPostExecute. On failure it simply stays on this
                // screen.
                if (mStandbyInfo == null) {
                    new QueryStandbyPwrTask(true).executeOnExecutor(
                            EControlApplication.FULL_TASK_EXECUTOR,
                            new Void[]{});
                } else {
                    toStandbyActivity();
                }
            }
        });

        mUserRoomLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_room", dataMap);

                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(SpMoreActivity.this, EditModuleRoomActivity.class);
                startActivityForResult(intent, 5);
            }
        });

        mWchetButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
            }
        });

        mFWUpdate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                //统计动作
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw", dataMap);

                //升级
                Intent intent = new Intent();
                // The firmware screen receives only the device did and is started without
                // expecting a result.
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(SpMoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {

        // If no profile matches the product id, the standby row keeps whatever visibility it
        // already had.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo != null) {
            // Only the first suid of the profile is checked for the standby interface.
            BLDevSuidInfo devSuidInfo = (BLDevSuidInfo) profileInfo.getSuids().get(0);
            if (devSuidInfo.getIntfsList().contains("standbypower")) {
                mStadbyLayout.setVisibility(View.VISIBLE);
                // This is a silent query (false): it updates the status text only, without a
                // dialog or navigation.
                new QueryStandbyPwrTask(false).executeOnExecutor(
                        EControlApplication.FULL_TASK_EXECUTOR,
                        new Void[]{});
            } else {
                mStadbyLayout.setVisibility(View.GONE);
            }
        }

        // The room view is refreshed whether or not a profile was found.
        initRoomView();
    }

    private void initRoomView() {
        if (mModuleInfo != null) {
            try {
                BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
                // Any lookup failure is caught and logged, which leaves the previous room and its
                // text in place.
                mBLRoomInfo = blRoomInfoDao.queryForId(mModuleInfo.getRoomId());
                if (mBLRoomInfo != null) {
                    mUserRoomView.setText(mBLRoomInfo.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private class QueryStandbyPwrTask extends
            AsyncTask<Void, Void, BLStdControlResult> {

        /**
         * This flag controls both the progress dialog and whether a successful result goes on to
         * open the standby screen.
         */
        boolean showDialog = true;

        BLProgressDialog progressDialog;

        public QueryStandbyPwrTask(boolean showDialog) {
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showDialog == true) {
                progressDialog = BLProgressDialog.createDialog(
                        SpMoreActivity.this, null);
                progressDialog.show();
            }
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlResult result = null;

            // This runs on the executor thread, so the device read does not block the UI.
            result = BLSmartPlugUtils
                    .getStandbyPwr(mDeviceInfo);
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is checked, so it also closes when the
            // query fails.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On failure the cached state and the text stay unchanged. If parsing returns null,
            // mStandbyInfo becomes null, so the next tap queries again.
            if ((result != null) && (result.succeed())) {
                mStandbyInfo = BLDevCtrDataUtils
                        .standbyPwrPaser(result.getData());
                if (mStandbyInfo != null) {
                    // An enabled state shows the "start" string; otherwise the "close" string is
                    // shown.
                    mStandbyEnableView.setText(mStandbyInfo.isEnbale() ? R.string.str_common_start : R.string.str_place_close);
                    if (showDialog == true) {
                        toStandbyActivity();
                    }
                }
            }
        }

    }

    private void toStandbyActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ACTION", mStandbyInfo);
        intent.setClass(SpMoreActivity.this, StandbyActivity.class);
        // Request code 10 sends the reply to the standby branch of onActivityResult.
        startActivityForResult(intent, 10);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent date) {
        super.onActivityResult(requestCode, resultCode, date);
        // Only RESULT_OK replies are handled; cancelled editors leave the state as it is.
        if ((resultCode == RESULT_OK)
                && (requestCode == 5)) {
            // The edited module replaces the cached one. initView then rechecks the profile,
            // reruns the silent standby query and reloads the room name.
            mModuleInfo = (BLModuleInfo) date.getSerializableExtra("INTENT_MODULE");

            initView();
        } else if ((resultCode == RESULT_OK)
                && (requestCode == 10)) {
            // If the standby screen returns no value, mStandbyInfo becomes null, so the next tap
            // re-queries the device.
            mStandbyInfo = (BLStandbyInfo) date.getSerializableExtra("INTENT_ACTION");

            if (mStandbyInfo != null) {
                mStandbyEnableView.setText(mStandbyInfo.isEnbale() ? R.string.str_common_start : R.string.str_place_close);
            }
        }
    }

    @Override
    protected void back() {
        // The caller always receives RESULT_OK with the current module, even when nothing was
        // edited.
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }
}
