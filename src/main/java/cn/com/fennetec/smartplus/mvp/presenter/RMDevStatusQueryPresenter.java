/*
 * Queries the status of a remote-control-type device from the app by running a background task on
 * the application's shared executor. queryDevStatus starts the task. The task calls the listener's
 * startQuery on the UI thread, then makes the SDK control request for the "envtemp" reading up to
 * ten times in the background, then passes the last result to endQuery.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.os.AsyncTask;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.mvp.model.RMDevStatusModel;
import cn.com.fennetec.smartplus.mvp.view.RMDevStatusListener;

/**遥控类型设备 从APP查询设备状态的 实现
 *
 */
public class RMDevStatusQueryPresenter implements RMDevStatusModel {
    /**
     * Set at construction and may be null; if it is, both callbacks are skipped and the query
     * still runs.
     */
    private RMDevStatusListener mRMDevStatusListener;


    public RMDevStatusQueryPresenter(RMDevStatusListener rmDevStatusListener) {
        mRMDevStatusListener = rmDevStatusListener;
    }

    @Override
    public void queryDevStatus(String devid) {
        new QueryRmTempTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, devid);
    }

    private class QueryRmTempTask extends AsyncTask<String,Void,BLStdControlResult>{

        public QueryRmTempTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mRMDevStatusListener != null){
                mRMDevStatusListener.startQuery();
            }
        }


        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlResult blStdControlResult = null;
            // Retries stop at the first non-null result that succeeded. After ten failed attempts
            // the last result is returned, and it may be null or failed.
            for(int i = 0 ;i <10;i++){
                blStdControlResult = BLLet.Controller.dnaControl(params[0],null, BLDevCtrDataUtils.getDevStatus("envtemp"));
                if(blStdControlResult !=null && blStdControlResult.succeed()){
                    break;
                }
            }

            return blStdControlResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult blStdControlResult) {
            super.onPostExecute(blStdControlResult);
            if(mRMDevStatusListener != null){
                mRMDevStatusListener.endQuery(blStdControlResult);
            }
        }
    }
}
