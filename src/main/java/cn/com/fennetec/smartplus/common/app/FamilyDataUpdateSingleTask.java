/*
 * Reloads a single family's data from the cloud and replaces the local copy. The background step
 * queries the current user's data for just this family id. On the UI thread, a non-null result
 * triggers four things: the stored family is deleted, the downloaded data is written, the module
 * status cache is cleared, rooms are flagged for refresh and the listener is told. The progress
 * dialog is dismissed whatever the outcome.
 */
package cn.com.fennetec.smartplus.common.app;

import android.os.AsyncTask;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.db.dao.BLFamilyInfoDao;
import cn.com.fennetec.smartplus.http.data.FamilyDataInfo;
import cn.com.fennetec.smartplus.http.data.QueryFamilyInfoParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import java.sql.SQLException;
import java.util.List;

public class FamilyDataUpdateSingleTask extends
        AsyncTask<String, Void, List<FamilyDataInfo>> {

    private BLFamilyManager blFamilyManager;
    private BLProgressDialog blProgressDialog;
    private BaseActivity activity;
    private OnLoadListener mOnLoadListener;
    private String familyid;

    public FamilyDataUpdateSingleTask(BaseActivity activity,
                                      BLFamilyManager blFamilyManager) {
        this.activity = activity;
        this.blFamilyManager = blFamilyManager;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.mOnLoadListener = onLoadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        blProgressDialog = BLProgressDialog.createDialog(activity,
                R.string.str_common_data_updating);
        blProgressDialog.show();
    }

    @Override
    protected List<FamilyDataInfo> doInBackground(String... params) {
        // The id is kept in a field so that onPostExecute deletes the same family it downloaded.
        familyid = params[0];
        QueryFamilyInfoParam familyInfoParam = new QueryFamilyInfoParam();
        familyInfoParam.setUserid(AppContents.getUserInfo().getUserId());
        familyInfoParam.getFamilyid().add(familyid);
        return blFamilyManager.loadCloudFamilyData(familyInfoParam);
    }

    @Override
    protected void onPostExecute(List<FamilyDataInfo> result) {
        super.onPostExecute(result);
        if (result != null) {
            try {
                BLFamilyInfoDao blFamilyInfoDao = new BLFamilyInfoDao(activity.getHelper());
                // Deleting first means the stored family is rebuilt only from the downloaded
                // result.
                blFamilyInfoDao.deleteFamilyById(familyid);
                blFamilyManager.createOrUpdateFamilyDate(activity.getHelper(),
                        result);
                // 当重新下载数据后清除当前模块状态缓存
                BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
                BLSettings.MEED_REFRESH_ROOM = true;
                if (mOnLoadListener != null)
                    mOnLoadListener.success();
            } catch (SQLException e) {
                e.printStackTrace();
            }


        }
        // This runs after both branches, including a null result, so the dialog never stays open.
        blProgressDialog.dismiss();
    }

    public interface OnLoadListener {
        void success();
    }
}
