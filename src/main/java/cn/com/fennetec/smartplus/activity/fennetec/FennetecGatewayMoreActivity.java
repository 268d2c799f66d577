/*
 * Settings screen for one module behind a gateway device whose state reports a "curtain_custom"
 * parameter. It reads the device and module from the launching intent, asks the device for its
 * current values, and turns the curtain type code into a gateway model index and an icon. Name,
 * icon, room, firmware and an enable switch are shown here; room and icon choices are made on
 * child screens whose results return through onActivityResult. Two AsyncTasks send the module's
 * name, icon path and flag to the cloud and, on success, write the module to the local database
 * and store the returned family version. EditIconTask runs after each icon match, while
 * EditModuleTask runs on save and then closes the screen; both read back the shared fields
 * mModuleInfo and mIconPath and the enable view's tag.
 */
package cn.com.fennetec.smartplus.activity.fennetec;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.activity.module.EditModuleRoomActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * 设备设置界面
 */
public class FennetecGatewayMoreActivity extends TitleActivity {

    private RelativeLayout mModuleNameLayout;
    private ImageView mModuleIconView;
    /**
     * Room found by the module's room id; null until initRoomView finds it, and passed to the room
     * picker as the current choice.
     */
    private BLRoomInfo mBLRoomInfo;
    /**
     * Firmware row; hidden in findView, then shown by initView unless the device profile marks it
     * as a virtual terminal.
     */
    private RelativeLayout mFirmwareUpdata;
    /**
     * Module being edited; both tasks are built on this same object, so its name, icon and flag
     * change in doInBackground before the cloud call returns.
     */
    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDeviceInfo;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    /**
     * Starts as the module's stored icon path and becomes the drawable name picked in showImage;
     * checkChange and both tasks read it.
     */
    private volatile String mIconPath;
    private BLFamilyInfo mBlFamilyInfo;
    private ImageView mModuleEnableView;
    /**
     * Request code for GateWayBlindSetActivity; that screen's result is recognised by result code
     * 5, not RESULT_OK.
     */
    private static final int EDIT_ICON = 4;
    private TextView mFennetecModuleTV;
    /**
     * Curtain type code, read from the device's curtain_custom value or returned as INTENT_ICON;
     * it is the key looked up in the properties "type" list.
     */
    private int mSelectType = 0;
    /**
     * Gateway model index 0 to 3 choosing the raw properties file in showImage; for a type code of
     * 41 or more it keeps its previous value, 0 at start.
     */
    private int mDeviceType;
    private Context mContext;
    /**
     * Written on the worker thread in initView and read in the UI runnable that thread posts
     * afterwards, so the read follows the write.
     */
    private BLStdControlResult blStdControlResult;
    /**
     * Created by each EditModuleTask constructor and dismissed in its onPostExecute.
     */
    private BLProgressDialog progressDialog;
    private RelativeLayout mRoomSelect;
    private TextView mUserRoomView;
    private volatile int coutnLock;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fennetec_module_more);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        mContext = this;
        // The device extra is required: its did, pid and pdid are used without null checks
        // throughout the screen.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        Log.e("shmshmshm", "mDeviceInfo = " + JSON.toJSONString(mDeviceInfo));
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Falls back to the module stored for this did when the caller passed none.
        if (mModuleInfo == null) {
            mModuleInfo = PicHttpMethod.getModuleInfo(this, mDeviceInfo.getDid());
        }
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // The script path is resolved only so its location and existence can be logged.
        File file = new File(BLLet.Controller.queryScriptPath(mDeviceInfo.getPid()));
        Log.e("shmshmshm", "file = " + file.getAbsolutePath());
        Log.e("shmshmshm", "file.exists() = " + file.exists());
        mIconPath = mModuleInfo.getIconPath();
        coutnLock = 0;
        // findView must run before setListener and initView, which use the views it looks up.
        findView();
        setListener();
        initView();
    }

    private void findView()
    {
        mModuleNameLayout = (RelativeLayout) findViewById(R.id.fennetec_module_rl);
        mModuleIconView = (ImageView) findViewById(R.id.fennetec_module_iv);
        mFennetecModuleTV = (TextView) findViewById(R.id.fennetec_module_tv);
        mRoomSelect     = (RelativeLayout) findViewById(R.id.ly_room_select);
        mUserRoomView   = (TextView) findViewById(R.id.tv_user_room);
        mFirmwareUpdata = (RelativeLayout) findViewById(R.id.ly_firmware_updata);
        mFirmwareUpdata.setVisibility(View.GONE);
        mModuleEnableView = (ImageView) findViewById(R.id.module_enable_view);
    }

    private void initView()
    {
        mFennetecModuleTV.setText(mModuleInfo.getName());
        // The dnaControl "get" call blocks, so it runs on a plain thread and posts its handling
        // back to the UI thread, where views and fields are touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BLStdControlParam blStdControlParam = new BLStdControlParam();
                blStdControlParam.setAct("get");
                blStdControlResult = BLLet.Controller.dnaControl(mDeviceInfo.getPdid(),mDeviceInfo.getDid(),blStdControlParam);
                Log.e("shmshmshm","blStdControlResult = " + JSON.toJSONString(blStdControlResult));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 means success; any other status leaves the icon, mSelectType
                        // and mDeviceType unchanged.
                        if (blStdControlResult.getStatus() == 0)
                        {
                            // Params and vals are parallel lists: the value for params.get(i) is
                            // the first entry of vals.get(i).
                            for (int i = 0;i<blStdControlResult.getData().getParams().size();i++)
                            {
                                if (blStdControlResult.getData().getParams().get(i).toString().equals("curtain_custom"))
                                {
                                    // The value is cast straight to Integer; for example a reading
                                    // of 25 falls in the 23 to 31 band below and gives mDeviceType
                                    // 2, so gateway_two_info is searched.
                                    mSelectType = (Integer) blStdControlResult.getData().getVals().get(i).get(0).getVal();
                                    // map the curtain type to its gateway model
                                    if (mSelectType < 12)
                                    {
                                        mDeviceType = 0;
                                    } else if (mSelectType <23)
                                    {
                                        mDeviceType = 1;
                                    } else if (mSelectType <32)
                                    {
                                        mDeviceType = 2;
                                    } else if (mSelectType <41)
                                    {
                                        mDeviceType = 3;
                                    }
                                    // showImage both updates the icon and, on a match, starts
                                    // EditIconTask, so opening this screen can write to the cloud
                                    // without a save.
                                    showImage(mSelectType);

                                }

                            }
                        }
                    }
                });
            }
        }).start();
        // Room and firmware rows are filled in right away, without waiting for the device reply.
        initRoomView();
        BLDevProfileInfo entryInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        // 如果是虚拟终端
        if(entryInfo != null && BLDevSrvConstans.isVT(entryInfo)){
            mFirmwareUpdata.setVisibility(View.GONE);
        }else{
            mFirmwareUpdata.setVisibility(View.VISIBLE);
        }

        // Flag 2 means disabled and any other flag shows the on switch; the raw flag is kept in
        // the tag, which the toggle, checkChange and both tasks read as the current choice.
        mModuleEnableView.setImageResource(mModuleInfo.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
        mModuleEnableView.setTag(mModuleInfo.getFlag());
    }

    /**
     * Chooses a properties file by mDeviceType, where 0 and any unknown value fall through to
     * gateway_four_info. It then finds fennetecType in the "type" list and shows the drawable named
     * at the same position in "iconId". For example, if type=3,7 and iconId=a,b, then fennetecType 7
     * selects drawable "b".
     */
    private void showImage(int fennetecType)
    {
        Properties props = new Properties();
        InputStream in;
        try {
            if (mDeviceType == 1) {
                in = new BufferedInputStream(this.getResources().openRawResource(R.raw.gateway_one_info));
            } else if (mDeviceType == 2)
            {
                in = new BufferedInputStream(this.getResources().openRawResource(R.raw.gateway_two_info));
            } else if (mDeviceType == 3)
            {
                in = new BufferedInputStream(this.getResources().openRawResource(R.raw.gateway_three_info));
            } else
            {
                in = new BufferedInputStream(this.getResources().openRawResource(R.raw.gateway_four_info));
            }
            props.load(in);
            in.close();
            // A missing iconId or type key makes getProperty return null and the split throw; the
            // catch below then leaves the icon and mIconPath unchanged.
            String[] icons = props.getProperty("iconId").split(",");
            String[] types = props.getProperty("type").split(",");
            // The loop does not stop at the first match, so each entry equal to fennetecType
            // starts its own EditIconTask.
            for (int i = 0; i< types.length;i++) {
                // Types are compared as text, so an entry written as "07" would not match 7.
                if (types[i].equals("" + fennetecType))
                {
                    mModuleIconView.setImageResource(this.getResources().getIdentifier(icons[i],
                            "drawable", this.getPackageName()));
                    // From here mIconPath holds a drawable name rather than a file path, and that
                    // name is what both tasks save.
                    mIconPath = icons[i];
                    String mName = mFennetecModuleTV.getText().toString();
                    EditIconTask task = new EditIconTask(mModuleInfo);
                    // The flag goes as text because the task params are Strings; doInBackground
                    // parses it back with parseInt.
                    task.execute(mName,mIconPath,Integer.toString((Integer)mModuleEnableView.getTag()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the name of the room whose id the module holds; if no room matches, the text keeps its
     * previous value, and database errors are only printed.
     */
    private void initRoomView(){
        if (mModuleInfo != null) {
            try {
                BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
                mBLRoomInfo = blRoomInfoDao.queryForId(mModuleInfo.getRoomId());
                if (mBLRoomInfo != null)
                {
                    mUserRoomView.setText(mBLRoomInfo.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void setListener()
    {
        // Save: an empty name is rejected with a toast (code 2); both changed (0) and unchanged
        // (1) values still go through EditModuleTask, which closes the screen on success.
        setRightButtonOnClickListener(R.string.str_common_save, this.getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                String mName = mFennetecModuleTV.getText().toString();
                int result = checkChange(mName, mIconPath,(Integer) mModuleEnableView.getTag());
                if (result != 2) {
                    new EditModuleTask(mModuleInfo).execute(mName,mIconPath,Integer.toString((Integer)mModuleEnableView.getTag()));
                }

            }
        });

        // Opens the room picker with request code 5 after logging a statistics event; its
        // RESULT_OK result carries the updated module.
        mRoomSelect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String,String> dataMap = new HashMap<String,String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_room", dataMap);

                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(FennetecGatewayMoreActivity.this, EditModuleRoomActivity.class);
                startActivityForResult(intent, 5);
            }
        });

        // Opens the firmware screen for this device's did after logging a statistics event; no
        // result is expected back.
        mFirmwareUpdata.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                HashMap<String,String> dataMap = new HashMap<String,String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw", dataMap);

                Intent mIntent = new Intent();
                mIntent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                mIntent.setClass(FennetecGatewayMoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(mIntent);
            }
        });

        mModuleNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // GateWayBlindSetActivity receives a BLDNADevice built from the stored did, pdid
                // and name, plus the current type code, module, model index and pid.
                BLDNADevice device = new BLDNADevice();
                device.setDid(mDeviceInfo.getDid());
                device.setpDid(mDeviceInfo.getPdid());
                device.setName(mDeviceInfo.getName());
                Intent intent = new Intent(FennetecGatewayMoreActivity.this, GateWayBlindSetActivity.class);
                intent.putExtra("INTENT_DEVICE_TYPE", mSelectType);
                intent.putExtra("INTENT_DEVICE", device);
                intent.putExtra("INTENT_MODEL",mModuleInfo);
                intent.putExtra("INTENT_TYPE",mDeviceType);
                intent.putExtra("INTENT_PID", mDeviceInfo.getPid());
                startActivityForResult(intent, EDIT_ICON);
            }
        });

        mModuleEnableView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the tag between 0 (on) and 2 (off); any tag other than 0 becomes 0. Only
                // the view changes here, and the flag is sent with the next save or icon task.
                if ((Integer)mModuleEnableView.getTag() == 0) {
                    mModuleEnableView.setImageResource(R.drawable.switch_off);
                    mModuleEnableView.setTag(2);
                } else {
                    mModuleEnableView.setImageResource(R.drawable.switch_on);
                    mModuleEnableView.setTag(0);
                }
            }
        });

    }

    /**
     * Returns 2 when the name is empty (after a toast), 1 when name, icon path and flag all equal
     * the stored module, otherwise 0. For example an unchanged name and icon with tag 0 against a
     * stored flag of 2 gives 0.
     */
    private int checkChange(String moduleName, String iconPath, int enableAlg) {
        int retVal;
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            retVal = 2;
        } else if (moduleName.equals(mModuleInfo.getName()) && iconPath.equals(mModuleInfo.getIconPath()) && enableAlg == (mModuleInfo.getFlag())) {
            retVal = 1;
        } else {
            retVal = 0;
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent date)
    {
        super.onActivityResult(requestCode, resultCode, date);
        Log.e("shmshmshm","requestCode = " + resultCode);
        // Room picker result: the returned module replaces mModuleInfo outright, so later tasks
        // are built on that new object.
        if ((RESULT_OK == resultCode) && (5 == requestCode)) {
            mModuleInfo = (BLModuleInfo) date.getSerializableExtra("INTENT_MODULE");
            initRoomView();
        }
        // The blind set screen reports a change with result code 5; its name and type code are
        // applied and showImage reruns with the current mDeviceType, which is not derived again
        // from the returned type.
        if ((requestCode == EDIT_ICON) && (resultCode == 5))
        {
            mFennetecModuleTV.setText(date.getStringExtra("INTENT_NAME"));
            mSelectType = date.getIntExtra("INTENT_ICON",0);
            showImage(mSelectType);
        }
    }

    /**
     * Cloud save with a progress dialog, followed by a local save and leaving the screen; params
     * are name, icon path and flag as text, in that order.
     */
    private class EditModuleTask extends AsyncTask<String, Void, FamilyEditResult>
    {
        private BLModuleInfo module;
        private String mOldName;
        /**
         * Family read from HomePageActivity when the task is built; it hides the activity field of
         * the same name and is the one whose version is stored.
         */
        private BLFamilyInfo mBlFamilyInfo;

        public EditModuleTask(BLModuleInfo moduleInfo)
        {
            // The dialog is kept in the activity field and shown in onPreExecute.
            progressDialog = BLProgressDialog.createDialog(FennetecGatewayMoreActivity.this, null);
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            module = moduleInfo;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String mName = params[0];
            String mIcon = params[1];
            String mFlag = params[2];
            // The old name is kept so a failed save can put it back.
            mOldName = module.getName();
            // A null param leaves the matching module field as it is.
            if (mName != null) {
                module.setName(mName);
            }

            if (mIcon != null) {
                module.setIconPath(mIcon);
            }

            if (mFlag != null) {
                // The flag text always comes from Integer.toString of the view tag, so it parses
                // back to the same number.
                module.setFlag(Integer.parseInt(mFlag));
            }
            // 服务器保存
            FamilyEditResult result = PicHttpMethod.updateModuleInfoCloud(
                    FennetecGatewayMoreActivity.this, mBlFamilyInfo, module, false);
            // onPostExecute treats a null result the same as a non-zero error.
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Log.e("shmshmshm","result = " + JSON.toJSONString(result));
            // Success means a non-null result whose error is 0.
            if (result != null && result.getError() == 0)
            {
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    // Values are read again from the views and mIconPath rather than from the
                    // params, so they match the screen as it stands when the request finishes.
                    if (mFennetecModuleTV.getText().toString() != null)
                    {
                        mModuleInfo.setName(mFennetecModuleTV.getText().toString());
                    }
                    if (mIconPath != null)
                    {
                        mModuleInfo.setIconPath(mIconPath);
                    }

                    if (mModuleEnableView.getTag() != null)
                    {
                        mModuleInfo.setFlag((int)mModuleEnableView.getTag());
                    }

                    // The local row is written only after the cloud accepted the change.
                    blModuleInfoDao.createOrUpdate(mModuleInfo);
                    // The server's family version is stored and the family saved through the
                    // family manager, keeping the local family in step with the cloud copy.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                    BLSettings.MEED_REFRESH_ROOM = true;
                    mBlImageLoaderUtils.displayImage(mIconPath, mModuleIconView, null);

                    // back() runs only on success; on failure the screen stays open.
                    back();
                } catch (SQLException e) {
                    // A database error is only printed; the dialog is already dismissed and the
                    // screen stays open.
                    e.printStackTrace();
                }

            } else {
                // Only the name is put back; the icon path and flag set in doInBackground keep
                // their new values on the module.
                module.setName(mOldName);
                // 修改失败提示
                Toast.makeText(getApplicationContext(), R.string.str_ac_sleep_tip_save_fail, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Same cloud-then-database save as EditModuleTask, started from showImage without a dialog; it
     * neither redraws the icon through the image loader nor leaves the screen, and a failed
     * request shows nothing.
     */
    private class EditIconTask extends AsyncTask<String, Void, FamilyEditResult>
    {
        private BLModuleInfo module;
        private String mOldName;
        private BLFamilyInfo mBlFamilyInfo;

        public EditIconTask(BLModuleInfo moduleInfo)
        {
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            module = moduleInfo;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String mName = params[0];
            String mIcon = params[1];
            String mFlag = params[2];
            mOldName = module.getName();
            if (mName != null) {
                module.setName(mName);
            }

            if (mIcon != null) {
                module.setIconPath(mIcon);
            }

            if (mFlag != null) {
                // Same parse as in EditModuleTask; the text comes from the view tag in showImage.
                module.setFlag(Integer.parseInt(mFlag));
            }
            // 服务器保存
            FamilyEditResult result = PicHttpMethod.updateModuleInfoCloud(
                    FennetecGatewayMoreActivity.this, mBlFamilyInfo, module, false);
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // As in EditModuleTask, success needs a non-null result with error 0; otherwise the
            // module keeps the values set in doInBackground.
            if (result != null && result.getError() == 0)
            {
                try {
                    // On success the module is persisted with the name, icon and flag currently
                    // shown, as a manual save would.
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    if (mFennetecModuleTV.getText().toString() != null)
                    {
                        mModuleInfo.setName(mFennetecModuleTV.getText().toString());
                    }
                    if (mIconPath != null)
                    {
                        mModuleInfo.setIconPath(mIconPath);
                    }

                    if (mModuleEnableView.getTag() != null)
                    {
                        mModuleInfo.setFlag((int)mModuleEnableView.getTag());
                    }

                    blModuleInfoDao.createOrUpdate(mModuleInfo);
                    // The family version returned by the server is stored and the family saved, as
                    // in EditModuleTask.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                    BLSettings.MEED_REFRESH_ROOM = true;

                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }

    }
}
