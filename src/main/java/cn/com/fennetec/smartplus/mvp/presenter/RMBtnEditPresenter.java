/*
 * Saves edits to a module's button list. It builds the full set of buttons, sends it encrypted as
 * the module's content to the family edit-module API, and on success stores the returned family
 * version and rewrites the local database rows. Each edit runs on a new thread. The listener's
 * start is called on the calling thread before the work, and end is called through the handler
 * afterwards. The family, module and database helper given to the constructor are shared by every
 * edit.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.Handler;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.RMBtnEditModel;
import cn.com.fennetec.smartplus.mvp.view.RMBtnEditListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

public class RMBtnEditPresenter implements RMBtnEditModel {

    private RMBtnEditListener mRMBtnEditListener;
    private BLFamilyInfo mFamilyInfo;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this presenter
     * must be built on a thread with a looper (normally the main one).
     */
    private Handler mHandler = new Handler();
    private DatabaseHelper mHelper;
    private BLModuleInfo mModuleInfo;
    private Context mContext;

    public RMBtnEditPresenter(Context context, DatabaseHelper mHelper, BLFamilyInfo mFamilyInfo, BLModuleInfo mModuleInfo, RMBtnEditListener mBtnEditListener) {
        this.mContext = context;
        this.mHelper = mHelper;
        this.mFamilyInfo = mFamilyInfo;
        this.mModuleInfo = mModuleInfo;
        this.mRMBtnEditListener = mBtnEditListener;
    }

    @Override
    public void editRMModuleBtn(final BLRmButtonInfo buttonInfo) {
        // A database failure yields null, and the edit is abandoned without calling start or end.
        final List<BLRmButtonInfo> btnList = queryBtnList(buttonInfo);
        if (btnList == null) {
            return;
        }
        // The list holds the module's other buttons with the edited one appended last. With stored
        // buttons 1, 2, 3, editing 2 sends 1, 3, then the new 2.
        btnList.add(buttonInfo);
        if (mRMBtnEditListener != null) {
            mRMBtnEditListener.start();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FamilyEditResult result = saveRMBtnCode(btnList);
                // Local state changes only after the server accepts the edit. The version from the
                // reply is kept so that the next request carries the current family version.
                if (result != null && result.getError() == 0) {
                    mFamilyInfo.setVersion(result.getVersion());
                    ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.
                            updateFamilyInfo(mHelper, mFamilyInfo);
                    createOrUpdateBtn(buttonInfo);
                }

                // end runs on every outcome, with a null or failed result too, so the listener can
                // always close its start state.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRMBtnEditListener != null) {
                            mRMBtnEditListener.end(btnList, result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void editRMModuleBtnList(final List<BLRmButtonInfo> btnList) {
        if (mRMBtnEditListener != null) {
            mRMBtnEditListener.start();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FamilyEditResult result = saveRMBtnCode(btnList);
                if (result != null && result.getError() == 0) {
                    mFamilyInfo.setVersion(result.getVersion());
                    ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.
                            updateFamilyInfo(mHelper, mFamilyInfo);
                    // The local rows are replaced only after a successful reply.
                    updateBtnList(btnList);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRMBtnEditListener != null) {
                            mRMBtnEditListener.end(btnList, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Inserts or updates one button under this module's id. SQL errors are printed only and are
     * not passed to the listener.
     */
    private void createOrUpdateBtn(BLRmButtonInfo buttonInfo) {
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(mHelper);
            buttonInfoDao.createOrUpdateBtn(buttonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateBtnList(List<BLRmButtonInfo> btnList) {
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(mHelper);
            // Deleting first means buttons missing from the new list also vanish locally, rather
            // than surviving an upsert.
            btnDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            btnDao.createOrUpdateBtnListWithCode(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private FamilyEditResult saveRMBtnCode(List<BLRmButtonInfo> btnList) {
        FamilyEditResult result = null;
        // A timestamp and key are needed before sending. Without error 0 no request is made, and
        // null goes to end.
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestampResult != null && timestampResult.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            // The version and header family id come from HomePageActivity.mBlFamilyInfo, while the
            // module's family id comes from mFamilyInfo.
            moduleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(mModuleInfo.getModuleId());
            moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleInfo.getType());
            moduleInfo.setName(mModuleInfo.getName());
            moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
            moduleInfo.setIcon(mModuleInfo.getIconPath());
            moduleInfo.setRoomid(mModuleInfo.getRoomId());

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mModuleInfo.getDid());
            // The whole button list is serialized as JSON into a single content entry for the
            // module's did.
            moduleContent.setContent(JSON.toJSONString(btnList));
            moduleInfo.getModuledev().add(moduleContent);

            moduleParam.setModuleinfo(moduleInfo);
            final String json = JSON.toJSONString(moduleParam);
            // The body is AES-encrypted with the key from the timestamp reply. The signature is an
            // MD5 over the plaintext JSON, a fixed string, the timestamp and the user id, so it
            // must be computed from the same JSON that is encrypted.
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(mContext);
            // The family id is sent both to the accessor and in the header.
            result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(),
                    baseHeadParam, loginBytes, FamilyEditResult.class);
        }
        return result;
    }

    private List<BLRmButtonInfo> queryBtnList(BLRmButtonInfo rmButtonInfo) {
        List<BLRmButtonInfo> list = null;
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(mHelper);
            // Fetches this module's buttons except the one with the given button id. Any exception
            // is swallowed and leaves the result null.
            list = dao.queryBtnlistExBtn(mModuleInfo.getModuleId(), rmButtonInfo.getButtonId());
        } catch (Exception e) {
        }

        return list;
    }
}
