/*
 * Creates a room module for an air conditioner controlled through an IR device, and shows a
 * progress dialog while it runs. doInBackground takes the module name, code URL and code key, and
 * downloads the IR code file if it is not already stored locally. It then posts an encrypted,
 * signed add-module request for the current family. On success, onPostExecute saves the new family
 * version, stores the module and its code relation in the local database, and reports the module
 * to the listener. The family is taken from HomePageActivity when the task is constructed.
 */
package cn.com.fennetec.smartplus.common.rm;

import android.os.AsyncTask;

import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;

public class RmACModuleSaveTask extends AsyncTask<String, Void, CreateModuleResult> {

    /**
     * The code key, URL and module name are filled in doInBackground and read again by createMode
     * after the request succeeds.
     */
    private String rmAcCodeKey;
    private String rmAcCodeUrl;
    private BLRoomInfo roomInfo;
    private int rmModuleType;
    private BLDeviceInfo deviceInfo;
    private BLProgressDialog progressDialog;
    private String rmModuleName;
    private BaseActivity activity;
    private OnCreateModuleListener onCreateModuleListener;
    /**
     * Read from HomePageActivity at construction. Its version is sent with the request and is
     * replaced by the server's new version on success.
     */
    private BLFamilyInfo familyInfo;
    private String mIconPath;

    public RmACModuleSaveTask(BaseActivity activity, BLRoomInfo roomInfo, BLDeviceInfo deviceInfo, int rmModuleType, String mIconPath) {
        this.activity = activity;
        this.roomInfo = roomInfo;
        this.deviceInfo = deviceInfo;
        this.familyInfo = HomePageActivity.mBlFamilyInfo;
        this.rmModuleType = rmModuleType;
        this.mIconPath = mIconPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = BLProgressDialog.createDialog(activity, null);
        progressDialog.show();
    }

    public void setOnCreateModuleListener(OnCreateModuleListener onCreateModuleListener) {
        this.onCreateModuleListener = onCreateModuleListener;
    }

    @Override
    protected CreateModuleResult doInBackground(String... strings) {
        CreateModuleResult moduleResult = null;

        // Expects at least three arguments, in the order name, URL, key; fewer arguments throw.
        rmModuleName = strings[0];
        rmAcCodeUrl = strings[1];
        rmAcCodeKey = strings[2];

        String fileName = BLFileUtils.getFileNameByUrlNew(rmAcCodeUrl);
        File file = new File(BLStorageUtils.CONCODE_PATH + File.separator + fileName);
        // The code file name comes from the URL. If no such file exists locally, the code is
        // downloaded synchronously, and a failed download returns null, so no module is created.
        if (!file.exists()) {
            BLCloudAcPrensenter blCloudAcPrensenter = BLCloudAcPrensenter.init(activity, BLFileUtils.getNewUrlByUrlKey(rmAcCodeUrl, rmAcCodeKey));
            boolean restFlag = blCloudAcPrensenter.downLoadIrCodeSyn();
            if (!restFlag) {
                return moduleResult;
            }
        }

        RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(activity);
        // A null or failed timestamp result returns null, which onPostExecute ignores after
        // closing the dialog.
        if (result != null && result.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            // The current family version is sent with the request; on success, onPostExecute
            // stores the version the server returns.
            moduleParam.setVersion(familyInfo.getVersion());
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setFollowdev(1);
            moduleInfo.setFamilyid(familyInfo.getFamilyId());
            moduleInfo.setModuletype(rmModuleType);
            moduleInfo.setName(rmModuleName);
            moduleInfo.setRoomid(roomInfo.getRoomId());
            moduleInfo.setIcon(mIconPath);
            ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
            // The code URL combined with its key is stored as JSON in the module's extend field.
            moduleRelationInfo.setCodeUrl(BLFileUtils.getNewUrlByUrlKey(rmAcCodeUrl, rmAcCodeKey));
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(deviceInfo.getDid());
            moduleInfo.getModuledev().add(moduleContent);

            moduleInfo.setExtend(JSON.toJSONString(moduleRelationInfo));

            moduleParam.setModuleinfo(moduleInfo);
            String json = JSON.toJSONString(moduleParam);
            // The key string from the timestamp response encrypts the JSON body, and the signature
            // below covers the same JSON.
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(result.getKey(), json);

            UserHeadParam baseHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(json + "<SIGN_SALT>" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(familyInfo.getFamilyId());

            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(activity);
            // familyUpdateSuccess is relayed from the accessor's load listener, separately from
            // the success callback in onPostExecute.
            httpAccessor.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                @Override
                public void success() {
                    if (onCreateModuleListener != null) {
                        onCreateModuleListener.familyUpdateSuccess();
                    }
                }
            });
            moduleResult = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(), familyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
        }

        return moduleResult;
    }

    @Override
    protected void onPostExecute(CreateModuleResult result) {
        super.onPostExecute(result);
        // The dialog is dismissed on every outcome, but the listener hears only of success.
        progressDialog.dismiss();
        if (result != null) {
            if (result.getError() == 0) {
                BLModuleInfo blModuleInfo;
                //创建成功
                BLSettings.MEED_REFRESH_ROOM = true;
                familyInfo.setVersion(result.getVersion());
                activity.mApplication.mBLFamilyManager.updateFamilyInfo(activity.getHelper(), familyInfo);
                blModuleInfo = createMode(result);

                if (onCreateModuleListener != null) {
                    onCreateModuleListener.success(blModuleInfo);
                }
            }
        }
    }

    /**
     * Builds the local module record from the task's fields and the server's module id, then
     * stores it and a relation holding the code URL. A SQLException is logged and the module
     * object is still returned, so the listener may receive a module that was not fully saved.
     */
    private BLModuleInfo createMode(CreateModuleResult result) {
        BLModuleInfo blModuleInfo = null;
        try {
            blModuleInfo = new BLModuleInfo();
            blModuleInfo.setFamilyId(familyInfo.getFamilyId());
            blModuleInfo.setDid(deviceInfo.getDid());
            blModuleInfo.setModuleId(result.getModuleid());
            blModuleInfo.setName(rmModuleName);
            blModuleInfo.setRoomId(roomInfo.getRoomId());
            blModuleInfo.setType(rmModuleType);
            blModuleInfo.setFollowDev(1);
            blModuleInfo.setIconPath(mIconPath);
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(activity.getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);


            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(activity.getHelper());
            ModuleRelationInfo blCloudAcInfo = new ModuleRelationInfo();
            blCloudAcInfo.setCodeUrl(BLFileUtils.getNewUrlByUrlKey(rmAcCodeUrl, rmAcCodeKey));
            blCloudAcInfo.setModuleId(blModuleInfo.getModuleId());
            relationInfoDao.createOrUpdate(blCloudAcInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return blModuleInfo;
    }


    /**
     * Callbacks for the caller: success with the stored module, and familyUpdateSuccess relayed
     * from the HTTP accessor.
     */
    public interface OnCreateModuleListener {
        void success(BLModuleInfo blModuleInfo);

        void familyUpdateSuccess();
    }

}
