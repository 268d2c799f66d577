/*
 * Edits one module's name, icon, enabled flag and room, and links to the device firmware screen.
 * onCreate takes the module from the intent (or fetches it by the device did), keeps it as
 * mModuleInfoReal and builds a field-by-field working copy in mModuleInfo. The room picker
 * replaces that copy, the icon picker sets mIconPath, and the switch keeps the flag in its view
 * tag. Save runs checkChange against the original: no change closes the screen, a change starts
 * EditModuleTask, which uploads the copy and, on success, writes the screen values into the
 * original, stores it locally, updates the family version and closes.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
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
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * 模块编辑
 *
 */

public class CommonModuleMoreActivity extends TitleActivity {

    /***输入系列****/
    private InputTextView mModuleNameView;
    private RelativeLayout mModuleIconLayout;
    private ImageView mModuleIconView;
    private RelativeLayout mRoomSelect;
    private TextView mUserRoomView;
    private RelativeLayout mFirmwareUpdata;
    private TextView mFirmwareTextView;
    /**
     * Switch whose tag holds the flag being edited as an Integer: 2 shows switch_off, any other
     * value shows switch_on.
     */
    private ImageView mModuleEnableView;

    /***数据****/
    private BLDeviceInfo mDeviceInfo;
    /**
     * Working copy shown and edited on screen; the room picker's result replaces the whole object.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * Module as loaded; checkChange compares against it, and it is only changed after the server
     * accepts the edit.
     */
    private BLModuleInfo mModuleInfoReal;
    /**
     * Read from the static HomePageActivity.mBlFamilyInfo, so it is the same object other screens
     * hold.
     */
    private BLFamilyInfo mBlFamilyInfo;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private BLRoomInfo mBLRoomInfo;
    private volatile int coutnLock;
    /**
     * Icon path that Save submits; starts as the module's own path and is replaced only by a
     * non-null result from the image library.
     */
    private volatile String mIconPath;

    /***name定义****/
    private static final int EDIT_ICON = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_module_more);
        setTitle(R.string.str_main_settings);
        /***actionbar****/
        setBackWhiteVisible();

        // mDeviceInfo is dereferenced here when INTENT_MODEL is absent and always in initView, so
        // the caller must supply INTENT_DEVICE.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfoReal = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        if (mModuleInfoReal == null) {
            mModuleInfoReal = PicHttpMethod.getModuleInfo(this,mDeviceInfo.getDid());
        }
        // Copying each field keeps the edits away from mModuleInfoReal, so checkChange can still
        // see the values as loaded.
        mModuleInfo = new BLModuleInfo();
        mModuleInfo.setName(mModuleInfoReal.getName());
        mModuleInfo.setRoomId(mModuleInfoReal.getRoomId());
        mModuleInfo.setIconPath(mModuleInfoReal.getIconPath());
        mModuleInfo.setDid(mModuleInfoReal.getDid());
        mModuleInfo.setFamilyId(mModuleInfoReal.getFamilyId());
        mModuleInfo.setFlag(mModuleInfoReal.getFlag());
        mModuleInfo.setFollowDev(mModuleInfoReal.getFollowDev());
        mModuleInfo.setModuleId(mModuleInfoReal.getModuleId());
        mModuleInfo.setOrderIndex(mModuleInfoReal.getOrderIndex());
        mModuleInfo.setSceneType(mModuleInfoReal.getSceneType());
        mModuleInfo.setSubDevId(mModuleInfoReal.getSubDevId());
        mModuleInfo.setType(mModuleInfoReal.getType());
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mIconPath=mModuleInfo.getIconPath();
        coutnLock=0;
        // The views must be found before setListener and initView use them, and initView sets the
        // switch tag that the Save and toggle listeners cast.
        findView();
        setListener();
        initView();
    }

    /**
     * 树加载
     */
    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mModuleIconLayout = (RelativeLayout) findViewById(R.id.ly_product_icon);
        mModuleIconView = (ImageView) findViewById(R.id.iv_product_icon);
        mRoomSelect = (RelativeLayout) findViewById(R.id.ly_room_select);
        mUserRoomView= (TextView) findViewById(R.id.tv_user_room);
        mFirmwareTextView = (TextView)findViewById(R.id.firmware_textview);
        mFirmwareUpdata= (RelativeLayout)findViewById(R.id.ly_firmware_updata);
        mModuleEnableView= (ImageView) findViewById(R.id.module_enable_view);
    }

    /**
     * 设置数据.
     */
    private void initView() {
        mModuleNameView.setText(mModuleInfo.getName());
        // Names are limited to 50 characters in the input.
        mModuleNameView.setMaxLength(50);
        if(mModuleInfo!=null){
            mBlImageLoaderUtils.displayImage(
                    mModuleInfo.getIconPath(), mModuleIconView, null);
        }
        initRoomView();
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        // The firmware row shows when no profile is found for the pid or isVT rejects it; its
        // label reads software upgrade when the device has an empty pdid, otherwise firmware
        // version.
        if(devProfileInfo == null || !BLDevSrvConstans.isVT(devProfileInfo)){
            mFirmwareTextView.setText(TextUtils.isEmpty(mDeviceInfo.getPdid())?R.string.str_common_software_upgrade:R.string.firmware_version);
            mFirmwareUpdata.setVisibility(View.VISIBLE);
        }else{
            mFirmwareUpdata.setVisibility(View.GONE);
        }
        // A stored flag of 2 shows off and 0 shows on; the tag starts as the stored flag so an
        // untouched switch compares equal in checkChange.
        mModuleEnableView.setImageResource(mModuleInfo.getFlag()==2?R.drawable.switch_off:R.drawable.switch_on);
        mModuleEnableView.setTag(mModuleInfo.getFlag());
        // The icon row is always shown, so a module without an icon path can pick one from this
        // screen.
        mModuleIconLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 房间内容设置
     */
    private void initRoomView() {
        // Looks up the room by roomId; if none is found or the query throws, the label keeps its
        // previous text and the error is only printed.
        if(mModuleInfo != null){
            try{
                BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
                mBLRoomInfo = blRoomInfoDao.queryForId(mModuleInfo.getRoomId());
                if (mBLRoomInfo != null) {
                    mUserRoomView.setText(mBLRoomInfo.getName());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 点击事件
     */
    private void setListener() {
        this.setRightButtonOnClickListener(R.string.str_common_save, getResources()
                .getColor(R.color.bl_gree_selector),new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String name = mModuleNameView.getTextString();
                // checkChange returns 1 for no change (close), 0 for a change (upload) or 2 for
                // empty input, in which case it has already shown a toast and the screen stays
                // open. The room id is not part of the comparison.
                int result =checkChange(name, mIconPath ,(int)mModuleEnableView.getTag());
                Log.e("shmshmshm","mIconPath = "+mIconPath);
                if(result==1){
                    back();
                }else if(result==0){
                    // The working copy is handed to the task, which writes the name, icon and flag
                    // into that same object; the flag travels as a decimal string and is parsed
                    // back.
                    new EditModuleTask(mModuleInfo)
                            .execute(name, mIconPath, Integer.toString((int)mModuleEnableView.getTag()));
                }
            }
        });
        mRoomSelect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<>();
                // Sends an analytics click event keyed by module id and did before opening the
                // picker.
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_room",dataMap);
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(CommonModuleMoreActivity.this, EditModuleRoomActivity.class);
                // Request code 5 is matched in onActivityResult, which takes the module the picker
                // returns.
                startActivityForResult(intent, 5);
            }
        });
        mFirmwareUpdata.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw",dataMap);
                Intent intent = new Intent();
                // The firmware screen is keyed by the device did, not by the module.
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(CommonModuleMoreActivity.this,
                        DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });
        mModuleIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The module id is wrapped in an UpdateTypeBean for the image library; the chosen
                // path comes back under EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(1);
                updateTypeBean.setId(mModuleInfo.getModuleId());
                updateTypeBean.setIdType(String.valueOf(1));
                Intent intent = new Intent(CommonModuleMoreActivity.this,ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd",updateTypeBean);
                startActivityForResult(intent,EDIT_ICON);
            }
        });
        mModuleEnableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 (on) and 2 (off): a tag of 0 becomes 2, and any other value
                // becomes 0.
                if((Integer)mModuleEnableView.getTag()==0){
                    mModuleEnableView.setImageResource(R.drawable.switch_off);
                    mModuleEnableView.setTag(2);
                }else{
                    mModuleEnableView.setImageResource(R.drawable.switch_on);
                    mModuleEnableView.setTag(0);
                }
            }
        });
    }

    /**
     * 检测输入及是否有修改
     *
     * @param cname 模块名称
     * @param iconPath 图标路径
     * @param showFlag 显示标志
     * @return 0 有修改, 1 无修改, 2 输入无效
     */
    private int checkChange(String cname,String iconPath,int showFlag) {
        // Checks run in order, so an empty name toasts and returns 2 before the icon is looked at.
        // Example: name and icon unchanged but switch tag 0 against a stored flag of 2 gives 0.
        // The last branch is the exact negation of the one before, so with both strings non-empty
        // the result is always 0 or 1.
        int result = 2;
        if (TextUtils.isEmpty(cname)) {
            BLCommonUtils
                    .toastShow(this, R.string.str_settings_enter_place_name);
            result = 2;
        }else if (TextUtils.isEmpty(iconPath)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_icon);
            result = 2;
        } else if (!cname.equals(mModuleInfoReal.getName())|| !iconPath.equals(mModuleInfoReal.getIconPath())||showFlag!=mModuleInfoReal.getFlag()) {
            result = 0;
        } else if (cname.equals(mModuleInfoReal.getName())&& iconPath.equals(mModuleInfoReal.getIconPath())&&showFlag==mModuleInfoReal.getFlag()) {
            result = 1;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned module replaces the whole working copy, including every field it carries,
        // and the room label is then looked up again; data is read without a null check.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            initRoomView();
        }
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // A result without INTENT_PHONE keeps the previous path, so cancelling inside the
            // picker leaves the icon as it was.
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath
                    : data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mModuleIconView,
                        null);
            }
        }
    }

    /**
     * Uploads the module edit off the main thread behind a progress dialog, then applies the
     * result on the main thread.
     */
    private class EditModuleTask extends
            AsyncTask<String, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;
        /**
         * Its own family reference, taken from HomePageActivity when the task is built; it hides
         * the activity field of the same name.
         */
        private BLFamilyInfo mBlFamilyInfo;
        private BLModuleInfo moduleInfoTmp;

        /**
         * Without an argument the task edits the activity's current working copy.
         */
        public EditModuleTask() {
            progressDialog = BLProgressDialog.createDialog(CommonModuleMoreActivity.this,
                    null);
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            moduleInfoTmp = mModuleInfo;
        }

        public EditModuleTask(BLModuleInfo moduleInfo) {
            progressDialog = BLProgressDialog.createDialog(CommonModuleMoreActivity.this,
                    null);
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            moduleInfoTmp = moduleInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String mName=params[0];
            String mIcon=params[1];
            String mFlag=params[2];

            // A null argument leaves that field as it is; Save always passes a name, a non-empty
            // icon path and the flag.
            if(mName!=null) {
                moduleInfoTmp.setName(mName);
            }
            if (mIcon!= null) {
                moduleInfoTmp.setIconPath(mIcon);
            }
            if (mFlag!= null) {
                moduleInfoTmp.setFlag(Integer.parseInt(mFlag));
            }
            // A null result is treated by onPostExecute as a network error.
            FamilyEditResult result = PicHttpMethod
                    .updateModuleInfoCloud(
                            CommonModuleMoreActivity.this,
                            mBlFamilyInfo, moduleInfoTmp, false);
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a network error or a non-zero server error a toast is shown and the screen stays
            // open, so the user can press Save again.
            if (result == null) {
                BLCommonUtils.toastShow(CommonModuleMoreActivity.this,
                        R.string.str_err_network);
            } else {
                if (result.getError() == 0) {
                    try{
                        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                        // The did and room are copied from the working copy, so a room change made
                        // through the picker is written into mModuleInfoReal here.
                        mModuleInfoReal.setDid(mModuleInfo.getDid());
                        mModuleInfoReal.setRoomId(mModuleInfo.getRoomId());
                        // The name, icon and flag are read again from the screen when the upload
                        // finishes, rather than taken from moduleInfoTmp.
                        if(mModuleNameView.getTextString()!= null) {
                            mModuleInfoReal.setName(mModuleNameView.getTextString());
                        }
                        if(mIconPath!= null) {
                            mModuleInfoReal.setIconPath(mIconPath);
                        }
                        if(mModuleEnableView.getTag()!= null) {
                            mModuleInfoReal.setFlag((int)mModuleEnableView.getTag());
                        }
                        // If this database write throws SQLException, the version update, refresh
                        // flag and back() below are skipped and the screen stays open.
                        blModuleInfoDao.createOrUpdate(mModuleInfoReal);
                        // The family version returned by the server is stored on the shared family
                        // object and saved through the family manager.
                        mBlFamilyInfo.setVersion(result.getVersion());
                        mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                        // Sets the shared BLSettings.MEED_REFRESH_ROOM flag after the module is
                        // saved.
                        BLSettings.MEED_REFRESH_ROOM = true;
                        mBlImageLoaderUtils.displayImage(mIconPath, mModuleIconView,null);
                        back();
                    }catch (SQLException e){
                        e.printStackTrace();
                    }
                } else {
                    BLCommonUtils.toastShow(CommonModuleMoreActivity.this,
                            result.getMsg());
                }
            }
        }
    }

}
