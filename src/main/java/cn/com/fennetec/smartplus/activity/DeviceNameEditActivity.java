/*
 * Edits the name and icon of a device's module. The device is looked up by the id from the intent,
 * and its module info is loaded. Tapping the icon opens the image library for a result, and a
 * returned path becomes the pending icon. Saving validates the name. Unchanged values just close
 * the screen; otherwise EditModuleTask uploads the module to the cloud. On success the module is
 * stored locally, the family version is updated, rooms are flagged for refresh, and the device is
 * returned to the caller.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;

public class DeviceNameEditActivity extends TitleActivity {
    /**
     * Request code for the image-library screen; onActivityResult handles only this code.
     */
    private static final int EDIT_ICON = 4;
    private ImageView mImage;
    private RelativeLayout mImageContent;
    private InputTextView mDeviNameView;
    private BLDeviceInfo mDevInfo;

    private BLImageLoaderUtils mBlImageLoaderUtils;
    private BLModuleInfo mModuleInfo;
    /**
     * Holds the icon to save; the icon area is shown whenever module info exists, even when this
     * is null, and it is replaced whenever the image library returns a path.
     */
    private volatile String mIconPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_name_edit_layout);
        setTitle(R.string.str_main_device_edit);
        setBackWhiteVisible();
        String did = getIntent().getStringExtra("INTENT_ID");
        // The module info is fetched by the cached device's did.
        mDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        mModuleInfo=PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
        if(mModuleInfo!=null) {
           mIconPath=mModuleInfo.getIconPath();
        }else{
            mIconPath=null;
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        findView();
        setListener();
        initView();
        // The same limit of 50 is applied again on save, there as a byte count.
        mDeviNameView.setMaxLength(50);
    }

    private void findView() {
        mDeviNameView = (InputTextView) findViewById(R.id.device_name);
        mImageContent = (RelativeLayout) findViewById(R.id.module_layout_image_content);
        mImage = (ImageView) findViewById(R.id.module_layout_image_content_image);
        mImageContent.setVisibility(mModuleInfo == null ? View.GONE : View.VISIBLE);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save,getResources().getColor(R.color.bl_gree_selector),new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String devName = mDeviNameView.getTextString();
                // Checks run in order: empty name, then byte length, then blank name or icon; only
                // the first failing check shows its message.
                if(TextUtils.isEmpty(devName)){
                    BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_settings_enter_place_name);
                }else{
                    // Counts bytes in the platform default charset (UTF-8 on Android), not
                    // characters. For example, 20 Chinese characters take 60 bytes and are
                    // rejected, while 50 ASCII letters pass.
                    if (devName.getBytes().length>50){
                        BLCommonUtils.toastShow(DeviceNameEditActivity.this,R.string.str_settings_name_too_long);
                    }else {
                        //修改设备名称
                        if (mIconPath != null && !mIconPath.trim().equals("") && devName != null && !devName.trim().equals("")) {
                            // mModuleInfo cannot be null here. mIconPath starts null without
                            // module info, and the icon area that could set it is hidden in that
                            // case. If both values match the stored module, the screen closes
                            // without any network call.
                            if (mIconPath.equals(mModuleInfo.getIconPath()) && devName.equals(mModuleInfo.getName())) {
                                back();
                            } else {
                                new EditModuleTask(mIconPath, devName).execute();
                            }
                        } else {
                            BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_settings_name_icon_null);
                        }
                    }
                }
            }
        });

        mImageContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                // The module id is attached only when module info exists. The result comes back
                // through EDIT_ICON to onActivityResult.
                updateTypeBean.setUpdateCmd(1);
                if(mModuleInfo!=null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(1));
                Intent intent=new Intent(DeviceNameEditActivity.this,ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }


    private class EditModuleTask extends AsyncTask<String,Void,FamilyEditResult> {
        /**
         * Both stay null with the no-argument constructor, in which case no field is changed but
         * the module is still uploaded.
         */
        private String iconPath=null;
        private String nameStr=null;
        private BLProgressDialog progressDialog;
        private BLFamilyInfo mBlFamilyInfo;
        EditModuleTask(){

        }
        EditModuleTask(String iconPath,String nameStr){
            this.iconPath=iconPath;
            this.nameStr = nameStr;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog= BLProgressDialog.createDialog(DeviceNameEditActivity.this,null);
            progressDialog.show();
            // The family is read from HomePageActivity's static field when the task starts. It is
            // used both for the upload and, on success, for the version update.
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            // Fields are copied onto the shared mModuleInfo before upload; a failed upload
            // restores the previous values.
            String oldIconPath=mModuleInfo.getIconPath();
            String oldName=mModuleInfo.getName();
            // Only fields that differ from the current module values are overwritten.
            if(iconPath!=null&&!iconPath.equals(mModuleInfo.getIconPath())){
                mModuleInfo.setIconPath(iconPath);
            }
            if(nameStr!=null&&!nameStr.equals(mModuleInfo.getName())){
                mModuleInfo.setName(nameStr);
            }
            FamilyEditResult result = PicHttpMethod.updateModuleInfoCloud(DeviceNameEditActivity.this, mBlFamilyInfo, mModuleInfo, false);
            if(result==null||result.getError()!=0){
                mModuleInfo.setIconPath(oldIconPath);
                mModuleInfo.setName(oldName);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, whatever the outcome.
            progressDialog.dismiss();
            // A null result is reported as a network error, and a non-zero code is turned into its
            // matching message.
            if(result==null){
                BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_err_network);
            }else if(result.getError()!=0){
                BLCommonUtils.toastShow(DeviceNameEditActivity.this, BLNetworkErrorMsgUtils.codeMessage(DeviceNameEditActivity.this, result.getError()));
            }else{
                try{
                    BLModuleInfoDao blModuleInfoDao=new BLModuleInfoDao(getHelper());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    // Runs only after the cloud accepted the change. The module is saved locally,
                    // and the family takes the version returned by the server so local and cloud
                    // versions stay in step.
                    blModuleInfoDao.createOrUpdate(mModuleInfo);
                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                    // Flags the room data for reload.
                    BLSettings.MEED_REFRESH_ROOM = true;

                    Intent intent = new Intent();
                    // The caller receives the device under INTENT_DEVICE with RESULT_OK.
                    intent.putExtra("INTENT_DEVICE", mDevInfo);
                    setResult(RESULT_OK, intent);
                    back();
                }catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        // The name field is pre-filled only when both the device and the module exist; otherwise
        // it starts empty.
        if (mDevInfo != null && mModuleInfo != null) {
            mDeviNameView.setText(mModuleInfo.getName());
        }
        if(mIconPath!=null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mImage, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent date) {
        super.onActivityResult(requestCode, resultCode, date);
        switch (requestCode) {
            case EDIT_ICON:
                // A cancelled pick leaves the current icon in place.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // If no INTENT_PHONE path comes back, the previous path is kept. A new path only
                // changes the in-memory icon until save is pressed.
                mIconPath =date.getStringExtra("INTENT_PHONE")==null?mIconPath:date.getStringExtra("INTENT_PHONE");
                if(mIconPath!=null) {
                    mBlImageLoaderUtils.displayImage(mIconPath, mImage,null);
                }
                break;
        }
    }
}
