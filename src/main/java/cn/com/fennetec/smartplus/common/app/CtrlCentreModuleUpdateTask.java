/*
 * Rebuilds the device list of the current family's control centre module on a background thread.
 * It reads the control centre module and all switch modules of the family from the database, then
 * builds two parallel lists: one for the cloud request and one of rows for the local module-device
 * table. Local rows are rewritten and the new family version stored only after the cloud edit call
 * returns error 0. The family is taken once, in the constructor, from
 * HomePageActivity.mBlFamilyInfo, and that same object is updated in place, so other holders of it
 * see the new version. Every failure path ends the task with no result.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the control centre module (type 4, in no room) of the current family up to date after
 * modules were added: its device list becomes all switch modules of the family, first on the cloud
 * and then, when the cloud accepted it, in the database. A family without a control centre module is
 * left alone.
 */
public class CtrlCentreModuleUpdateTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private DatabaseHelper mHelper;
    /**
     * Captured at construction, so switching families after the task is created does not change
     * which family is edited; its version is overwritten when the cloud accepts the edit.
     */
    private BLFamilyInfo mFamilyInfo;

    public CtrlCentreModuleUpdateTask(Context context, DatabaseHelper helper) {
        mContext = context;
        mHelper = helper;
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Without a loaded current family there is nothing to edit, and the task ends before
        // touching the database.
        if (mFamilyInfo == null) {
            return null;
        }
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mHelper);
            BLModuleInfo ctrlModule = moduleInfoDao.queryCtrCentreModuleInfo(mFamilyInfo.getFamilyId());
            if (ctrlModule == null) {
                return null;
            }
            List<BLModuleInfo> switchList = moduleInfoDao.queryFamilySwitchModuleList(mFamilyInfo.getFamilyId());

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(ctrlModule.getModuleId());
            moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(ctrlModule.getType());
            moduleInfo.setFollowdev(ctrlModule.getFollowDev());
            moduleInfo.setName(ctrlModule.getName());
            moduleInfo.setIcon(ctrlModule.getIconPath());
            moduleInfo.setOrder(ctrlModule.getOrderIndex());
            moduleInfo.setFlag(ctrlModule.getFlag());
            // Rows mirroring the request's device entries, kept aside and written only once the
            // cloud has accepted the edit.
            List<BLModuleDevInfo> devList = new ArrayList<>();
            for (int i = 0; i < switchList.size(); i++) {
                BLModuleInfo switchModule = switchList.get(i);
                // A null or empty sub-device id becomes null in both the request entry and the
                // stored row, so the two always agree.
                String sdid = TextUtils.isEmpty(switchModule.getSubDevId()) ? null : switchModule.getSubDevId();
                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(switchModule.getDid());
                content.setSdid(sdid);
                // Order is the position in the query result, so the first switch gets 0 and the
                // third gets 2, and cloud and database hold the same positions.
                content.setOrder(i);
                moduleInfo.getModuledev().add(content);

                BLModuleDevInfo devInfo = new BLModuleDevInfo();
                devInfo.setModuleId(ctrlModule.getModuleId());
                devInfo.setDid(switchModule.getDid());
                devInfo.setSdid(sdid);
                devInfo.setOrderIndex(i);
                devList.add(devInfo);
            }

            // The timestamp reply supplies both the key that encrypts the body and the timestamp
            // that goes into the signature and header; without a reply with error 0, no edit is
            // sent.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            CreateModuleParam param = new CreateModuleParam();
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setVersion(mFamilyInfo.getVersion());
            param.setModuleinfo(moduleInfo);
            String json = JSON.toJSONString(param);
            // The body is the JSON AES-encrypted with the timestamp key, while the signature is
            // the MD5 of the plain JSON, a constant string, the timestamp and the user id, joined
            // in that order; changing the JSON after signing would make the two disagree.
            byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            head.setLoginsession(AppContents.getUserInfo().getSession());
            head.setUserid(AppContents.getUserInfo().getUserId());
            head.setFamilyid(mFamilyInfo.getFamilyId());
            FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(mContext);
            FamilyEditResult result = accesser.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(),
                    head, body, FamilyEditResult.class);
            // Only a reply with error 0 touches local data: the returned version is saved through
            // the family manager, then the module's old device rows are deleted before the new
            // ones are inserted, so no row appears twice.
            if (result != null && result.getError() == 0) {
                mFamilyInfo.setVersion(result.getVersion());
                ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(mHelper, mFamilyInfo);
                BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(mHelper);
                moduleDevTableDao.deleteByModuleId(ctrlModule.getModuleId());
                moduleDevTableDao.insertData(devList);
            }
        } catch (Exception e) {
            // Any exception from the database, network or encryption steps is printed and ends the
            // task without being rethrown.
            e.printStackTrace();
        }
        return null;
    }
}
