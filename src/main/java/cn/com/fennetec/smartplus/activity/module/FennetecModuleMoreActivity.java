/*
 * An Android settings screen for one module, built from the device and module passed in the
 * intent. If no module is passed, it is looked up by the device id. A worker thread reads the
 * device's current curtain type, and showImage turns it into an icon. Name and type edits come
 * back from RollerBlindSetActivity, and room edits come back from EditModuleRoomActivity.
 * mIconPath, mSelectType and the enable switch's view tag are shared state. They are read by
 * checkChange, by the save button and by the two AsyncTasks that upload the module and then write
 * it to the local database.
 */
package cn.com.fennetec.smartplus.activity.module;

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
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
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
 * Settings screen for one Fennetec module: name and curtain icon, room, firmware entry and the
 * enable switch. Edits go to the cloud first and are written to the local database only after the
 * cloud reports error 0.
 */
public class FennetecModuleMoreActivity extends TitleActivity {

    private ImageView mModuleIconView;
    private TextView mFennetecModuleTV;
    private RelativeLayout mModuleNameLayout;
    private RelativeLayout mRoomSelect;
    private RelativeLayout mFirmwareUpdata;
    private ImageView mModuleEnableView;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private BLProgressDialog progressDialog;
    private BLFamilyInfo mBlFamilyInfo;
    private BLDeviceInfo mDeviceInfo;//设备相关信息
    private BLModuleInfo mModuleInfo; //模块相关信息
    private TextView mUserRoomView;
    private BLRoomInfo mBLRoomInfo;
    /**
     * Request code for the name and type editor. The room picker uses the literal 5 instead.
     */
    private final static int EDIT_ICON = 4;
    /**
     * Set by showImage, compared by checkChange and copied into mModuleInfo by both tasks'
     * onPostExecute. It starts as the stored icon path.
     */
    private volatile String mIconPath;
    private volatile int coutnLock;
    private Context mContext;
    /**
     * Stays 0 until a curtain_type value is read from the device or returned by the editor. Save
     * refuses to run while it is 0.
     */
    private int mSelectType = 0;
    /**
     * Written on the worker thread in initView and read only inside the runOnUiThread block that
     * the same thread posts afterwards.
     */
    private BLStdControlResult blStdControlResult;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fennetec_module_more);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        mContext = this;
        // The device extra is required. Its did and pid are used below without a null check.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        //关联模块信息
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        //没有传入模块信息时，按设备ID获取模块信息
        if (mModuleInfo == null) {
            mModuleInfo = PicHttpMethod.getModuleInfo(FennetecModuleMoreActivity.this, mDeviceInfo.getDid());
        }
        Log.e("shmshmshm","mDeviceInfo = " + JSON.toJSONString(mDeviceInfo));
        //关联家庭信息
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        //获取图标加载工具类
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // The script path and whether it exists are only logged. Nothing in this screen depends on
        // them.
        File file = new File(BLLet.Controller.queryScriptPath(mDeviceInfo.getPid()));
        Log.e("shmshmshm","file = " + file.getAbsolutePath());
        Log.e("shmshmshm","file.exists() = " + file.exists());

        // mIconPath is seeded from the stored module so that an unchanged save compares equal in
        // checkChange.
        mIconPath = mModuleInfo.getIconPath();
        coutnLock = 0;
        // findView must run before setListener and initView, because both dereference the views it
        // assigns.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mModuleNameLayout = (RelativeLayout) findViewById(R.id.fennetec_module_rl);
        mModuleIconView = (ImageView) findViewById(R.id.fennetec_module_iv);
        mFennetecModuleTV = (TextView) findViewById(R.id.fennetec_module_tv);
        mRoomSelect = (RelativeLayout) findViewById(R.id.ly_room_select);
        mUserRoomView = (TextView) findViewById(R.id.tv_user_room);
        mFirmwareUpdata = (RelativeLayout) findViewById(R.id.ly_firmware_updata);
        mModuleEnableView = (ImageView) findViewById(R.id.module_enable_view);

    }

    private void initView() {
        mFennetecModuleTV.setText(mModuleInfo.getName());
        // dnaControl is a blocking device call, so it runs off the main thread. The result is
        // handed back through runOnUiThread because showImage touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BLStdControlParam controlParam = new BLStdControlParam();
                controlParam.setAct("get");
                blStdControlResult = BLLet.Controller.dnaControl(mDeviceInfo.getDid(),null,controlParam);
                Log.e("shmshmshm","blStdControlResult = " + JSON.toJSONString(blStdControlResult));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (blStdControlResult.getStatus() == 0) {
                            // Params and vals are parallel lists, and the first value at the
                            // matching index is the type. For example, params [pwr, curtain_type]
                            // with vals [[1],[3]] gives mSelectType 3. A non-zero status leaves
                            // mSelectType at 0.
                            for (int i = 0; i < blStdControlResult.getData().getParams().size(); i++) {
                                if (blStdControlResult.getData().getParams().get(i).toString().equals("curtain_type")) {
                                    mSelectType = (Integer) blStdControlResult.getData().getVals().get(i).get(0).getVal();
                                    showImage(mSelectType);
                                }
                            }
                        }
                    }
                });

            }
        }).start();
        initRoomView();

        // The firmware row is hidden only for a profile that BLDevSrvConstans.isVT accepts. A
        // missing profile keeps the row visible.
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if(devProfileInfo != null && BLDevSrvConstans.isVT(devProfileInfo)){
            mFirmwareUpdata.setVisibility(View.GONE);
        }else{
            mFirmwareUpdata.setVisibility(View.VISIBLE);
        }
        //显示模块启用开关状态
        mModuleEnableView.setImageResource(mModuleInfo.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
        mModuleEnableView.setTag(mModuleInfo.getFlag());
    }

    /**
     * Maps a curtain type to an icon through a properties file chosen by pid. "type" and "iconId"
     * are parallel comma lists. For example, type=1,2 with iconId=a,b and fennetecType 2 selects
     * drawable "b". Each match also pushes the current name, icon and flag to the cloud at once,
     * before the user presses save.
     */
    private void showImage(int fennetecType) {
        Properties props = new Properties();
        InputStream in;
        try {
            // Two fixed pids each select their own raw properties file, and every other pid uses
            // the control info file.
            if (mDeviceInfo.getPid().equals("000000000000000000000000684f0000")) {
                in = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_switch_info));
            } else if (mDeviceInfo.getPid().equals("0000000000000000000000006c4f0000")) {
                in = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_info));
            }  else {
                    in = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_control_info));
            }
            // Any failure while loading or looking up the properties is caught below and printed,
            // and the current icon is left as it was.
            props.load(in);
            in.close();
            String str = props.getProperty("iconId");
            String strType = props.getProperty("type");
            // Entries are matched by position, so the icon list must have at least as many entries
            // as the type list.
            String[] splits = str.split(",");
            String[] types = strType.split(",");
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals("" + fennetecType)) {
                    // Resolves the drawable by name at runtime. An unknown name gives resource id
                    // 0.
                    mModuleIconView.setImageResource(getResources().getIdentifier(splits[i], "drawable", getPackageName()));
                    mIconPath = splits[i];
                    String name = mFennetecModuleTV.getText().toString();
                    // Runs on the UI thread, so the task can read the text view and the tag here
                    // and receive them as strings in the order name, icon, flag.
                    new EditIconTask(mModuleInfo).execute(name, mIconPath, Integer.toString((Integer) mModuleEnableView.getTag()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRoomView() {
        // Without a module there is no room id to query, so the room label keeps its layout text.
        if (mModuleInfo == null) return;
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            // A room id that is not in the table yields null, which leaves the label unchanged
            // while mBLRoomInfo is still overwritten.
            mBLRoomInfo = blRoomInfoDao.queryForId(mModuleInfo.getRoomId());
            if(mBLRoomInfo!= null){
                mUserRoomView.setText(mBLRoomInfo.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        // Save flow: it requires a curtain type, validates the name through checkChange and then
        // uploads through EditModuleTask.
        setRightButtonOnClickListener(R.string.str_common_save,
                getResources().getColor(R.color.bl_gree_selector),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        //判断是否已经选择了窗帘的类型
                        if(mSelectType==0){
                            Toast.makeText(getApplicationContext(),R.string.please_select_the_shade_type,Toast.LENGTH_SHORT).show();
                        }else {
                            //获取当前的模块名称
                            String name = mFennetecModuleTV.getText().toString();
                            //判断修改的情况
                            int result = checkChange(name, mIconPath, (Integer) mModuleEnableView.getTag());
                            if (result == 2) {
                                return;
                            } else {
                                Log.e("shmshmshm", "保存 mModuleInfo = " + JSON.toJSONString(mModuleInfo));
                                new EditModuleTask(mModuleInfo).execute(name, mIconPath, Integer.toString((Integer) mModuleEnableView.getTag()));
                            }
                        }

                    }
                });

        // Opens the room picker with request code 5. The returned module is handled in
        // onActivityResult.
        mRoomSelect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_room", dataMap);

                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(FennetecModuleMoreActivity.this, EditModuleRoomActivity.class);
                // Request code 5 must match the check in onActivityResult.
                startActivityForResult(intent, 5);
            }
        });

        mFirmwareUpdata.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw", dataMap);

                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(FennetecModuleMoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });

        // The editor receives the current type and returns a name plus a new type under resultCode
        // 5.
        mModuleNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FennetecModuleMoreActivity.this, RollerBlindSetActivity.class);
                intent.putExtra("INTENT_DEVICE_TYPE", mSelectType);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_PID", mDeviceInfo.getPid());
                startActivityForResult(intent, EDIT_ICON);

            }
        });
        // Toggles the tag between 0 (on) and 2 (off). A starting flag other than 0 is treated as
        // off, so the first tap sets 0.
        mModuleEnableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mModuleEnableView.getTag() == 0) {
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
     * Returns 2 for an empty name (after a toast), 1 when name, icon and flag all equal the stored
     * module, and 0 otherwise. For example, the same name and icon with tag 2 against a stored
     * flag of 0 returns 0.
     */
    private int checkChange(String moduleName, String iconPath, int showFlag) {
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(FennetecModuleMoreActivity.this, R.string.str_settings_enter_place_name);
            return 2;
        } else if (moduleName.equals(mModuleInfo.getName()) && iconPath.equals(mModuleInfo.getIconPath()) && showFlag == mModuleInfo.getFlag()) {
            return 1;
        }

        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("shmshmshm","requestCode = "+requestCode);
        Log.e("shmshmshm","resultCode = "+resultCode);
        // The returned module replaces mModuleInfo, so its new room id is used both by
        // initRoomView and by any later save.
        if (resultCode == RESULT_OK && requestCode == 5){//修改房间
            Log.e("shmshmshm","data "+data);
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            Log.e("shmshmshm","mModuleInfo "+JSON.toJSONString(mModuleInfo));
            initRoomView();
        }
        // The editor signals success with the custom resultCode 5 rather than RESULT_OK.
        if (requestCode == EDIT_ICON && resultCode == 5) {


            mFennetecModuleTV.setText(data.getStringExtra("INTENT_NAME"));

            // INTENT_ICON carries a curtain type, not a drawable. It defaults to 0 when the extra
            // is absent.
            int handle = data.getIntExtra("INTENT_ICON", 0);

            mSelectType=handle;
            // showImage both updates the icon and immediately pushes the current name, icon and
            // flag to the cloud through EditIconTask.
            showImage(mSelectType);

        }

    }

    /**
     * Uploads the module with a progress dialog. On success it writes the module locally, updates
     * the family version and closes the screen. On failure it shows a toast and keeps the screen
     * open.
     */
    private class EditModuleTask extends AsyncTask<String, Void, FamilyEditResult> {
        private BLFamilyInfo mBlFamilyInfo;
        private BLModuleInfo module;
        private String mOldName;

        public EditModuleTask(BLModuleInfo moduleInfo) {
            // The dialog is stored in the outer field and shown in onPreExecute, so the task must
            // be constructed on the UI thread.
            progressDialog = BLProgressDialog.createDialog(FennetecModuleMoreActivity.this,
                    null);
            // Uses its own reference to the home page family rather than the activity field, taken
            // when the task is built.
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            module = moduleInfo;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected cn.com.fennetec.smartplus.http.data.FamilyEditResult doInBackground(String... params) {

            // Parameter order is name, icon, flag. The flag string must parse as an int, or
            // parseInt throws on the background thread.
            String mName = params[0];
            String mIcon = params[1];
            String mFlag = params[2];
            mOldName = module.getName();

            // Both callers pass mModuleInfo itself, so these setters change the in-memory module
            // before the cloud answers, even if the upload then fails.
            if (mName != null) {
                module.setName(mName);
            }
            if (mIcon != null) {
                module.setIconPath(mIcon);
            }
            if (mFlag != null) {
                module.setFlag(Integer.parseInt(mFlag));
            }
            //在云端更新模块信息
            FamilyEditResult result = PicHttpMethod.updateModuleInfoCloud(FennetecModuleMoreActivity.this, mBlFamilyInfo,
                    module, false);
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            Log.e("shmshmshm", "FamilyEditResult = " + JSON.toJSONString(result));
            progressDialog.dismiss();
            //更新本地信息
            if (result == null) {
                BLCommonUtils.toastShow(FennetecModuleMoreActivity.this, R.string.str_err_network);
            } else if (result.getError() != 0) {
                BLCommonUtils.toastShow(FennetecModuleMoreActivity.this, result.getMsg());
            } else {
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    // Values are copied again from the views and mModuleInfo before being
                    // persisted, so the database row matches what the screen shows.
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    if (mFennetecModuleTV.getText().toString() != null) {
                        mModuleInfo.setName(mFennetecModuleTV.getText().toString());
                    }
                    if (mIconPath != null) {
                        mModuleInfo.setIconPath(mIconPath);
                    }
                    if (mModuleEnableView.getTag() != null) {
                        mModuleInfo.setFlag((int) mModuleEnableView.getTag());
                    }
                    blModuleInfoDao.createOrUpdate(mModuleInfo);

                    // Stores the family version returned by the server so the local family record
                    // matches the cloud after the edit.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
                            mBlFamilyInfo);

                    // Global flag that other screens read to reload their room data.
                    BLSettings.MEED_REFRESH_ROOM = true;
                    mBlImageLoaderUtils.displayImage(mIconPath, mModuleIconView, null);
                    // The screen closes only on the success path. Failures leave it open for
                    // another try.
                    back();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Same upload and local write as EditModuleTask, but with no dialog, no toast and no
     * navigation. It is started from showImage whenever a type matches.
     */
    private class EditIconTask extends AsyncTask<String, Void, FamilyEditResult> {
        private BLFamilyInfo mBlFamilyInfo;
        private BLModuleInfo module;
        private String mOldName;

        public EditIconTask(BLModuleInfo moduleInfo) {
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            module = moduleInfo;
        }

        @Override
        protected void onPreExecute() {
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
                module.setFlag(Integer.parseInt(mFlag));
            }
            //在云端更新模块信息
            FamilyEditResult result = PicHttpMethod.updateModuleInfoCloud(FennetecModuleMoreActivity.this, mBlFamilyInfo,
                    module, false);
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);

            //更新本地信息
            if (result != null && result.getError() == 0) {
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    if (mFennetecModuleTV.getText().toString() != null) {
                        mModuleInfo.setName(mFennetecModuleTV.getText().toString());
                    }
                    if (mIconPath != null) {
                        mModuleInfo.setIconPath(mIconPath);
                    }
                    if (mModuleEnableView.getTag() != null) {
                        mModuleInfo.setFlag((int) mModuleEnableView.getTag());
                    }
                    blModuleInfoDao.createOrUpdate(mModuleInfo);

                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
                            mBlFamilyInfo);
                    BLSettings.MEED_REFRESH_ROOM = true;

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
