/*
 * Checks whether a third-party device, given by type and product serial id, is valid for a family
 * by posting it to a server check endpoint in a background task. It also finds a serial id in a
 * list of map infos. checkDev wraps the type and serial into a one-element list and starts the
 * task. The task calls the listener's onPreExecute on the UI thread, builds a request header from
 * the current user's id and session and the family id, posts the list as JSON, and hands the
 * parsed result to onPostExecute.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevCheckResult;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevMapCheckParam;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevMapInfo;
import cn.com.fennetec.smartplus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.fennetec.smartplus.mvp.view.ThirdDevValidityCheckListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**第三方设备有效性检查
 *
 */
public class ThirdDevValidityCheckPrensenter implements ThirdDevValidityCheckModel {
    /**
     * Passed to a new HTTP accessor each time a check runs.
     */
    private Context mContext;

    public ThirdDevValidityCheckPrensenter(Context context){
        this.mContext=context;
    }

    @Override
    public void checkDev(String familyId, String type, String serialID, ThirdDevValidityCheckListener listener) {
        ThirdDevMapCheckParam checkParam=new ThirdDevMapCheckParam();
        checkParam.setDevtype(type);
        checkParam.setProductserialid(serialID);
        List<ThirdDevMapCheckParam> list=new ArrayList<>();
        list.add(checkParam);
        // Each call creates its own task, which holds its own family id and listener.
        new CheckThirdDevTask(familyId,listener).execute(list);
    }

    @Override
    public ThirdDevMapInfo getSerialidMapInfo(String serialId, List<ThirdDevMapInfo> infos) {
        // Returns the first item whose product serial id equals serialId. It returns null when
        // either argument is null or nothing matches; for example, "A2" against items "A1", "A2",
        // "A2" yields the first "A2".
        ThirdDevMapInfo temp=null;
        if(infos!=null&&serialId!=null) {
            for (ThirdDevMapInfo item : infos) {
                if (item.getProductserialid().equals(serialId)) {
                    temp = item;
                    break;
                }
            }
        }
        return temp;
    }


    private class CheckThirdDevTask extends AsyncTask<List<ThirdDevMapCheckParam>,Void,ThirdDevCheckResult>{
        private String mFamilyId;
        private ThirdDevValidityCheckListener listener;
        public CheckThirdDevTask(String familyId,ThirdDevValidityCheckListener listener){
            this.listener=listener;
            mFamilyId=familyId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener!=null){
                listener.onPreExecute();
            }
        }

        @Override
        protected ThirdDevCheckResult doInBackground(List<ThirdDevMapCheckParam>... params) {
            ThirdDevCheckResult result=null;

            // A null list gives a null result without sending any request, so the listener can
            // receive null.
            if(params[0] == null){
                result = null;
            }else{
                UserHeadParam userHeadParam = new UserHeadParam();
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setFamilyid(mFamilyId);

                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(mContext);
                result = blHttpPostAccessor.execute(
                        "https://devcheck.example/ec/v1/thirdparty/productinfo/check", userHeadParam, JSON.toJSONString(params[0]), ThirdDevCheckResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ThirdDevCheckResult result) {
            super.onPostExecute(result);
            if(listener!=null){
                listener.onPostExecute(result);
            }
        }
    }
}
