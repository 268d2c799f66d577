/*
 * Fetches the user's peak-time electricity information in the background and stores it in the app
 * settings. doInBackground first obtains a timestamp and key, then posts the user id, encrypted
 * and signed, to the peak-info endpoint. onPostExecute saves the returned info and tells the
 * optional listener. A failure at any step leaves the settings unchanged and gives no callback.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.GetPeakTimeInfoResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserIdParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

public class PeakTimeQueryTask extends AsyncTask<Void, Void, GetPeakTimeInfoResult> {

    private Context mContext;

    private GetPeakListener mGetPeakListener;

    public PeakTimeQueryTask(Context context) {
        mContext = context;
    }

    public void setGetPeakListener(GetPeakListener getPeakListener) {
        mGetPeakListener = getPeakListener;
    }

    @Override
    protected GetPeakTimeInfoResult doInBackground(Void... voids) {
        GetPeakTimeInfoResult getPeakTimeInfoResult = null;

        // A null timestamp result or a non-zero error code skips the request, so the task returns
        // null and onPostExecute does nothing.
        RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (result != null && result.getError() == 0) {
            UserIdParam userIdParam = new UserIdParam();
            userIdParam.setUserid(AppContents.getUserInfo().getUserId());
            String json = JSON.toJSONString(userIdParam);

            // The header signature is the MD5 of the JSON body, a fixed salt, the timestamp and
            // the user id, joined in that order. The body must therefore be serialized before
            // signing and not changed afterwards.
            UserHeadParam baseHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(json + "<SIGN_SALT>" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            // The body is AES-encrypted with the key string from the timestamp response, which is
            // first converted to bytes.
            byte[] descript = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(result.getKey()), json);
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            getPeakTimeInfoResult = accessor.execute(BLApiUrls.Family.QUERY_PEAK_INFO(), baseHeadParam, descript, GetPeakTimeInfoResult.class);
        }

        return getPeakTimeInfoResult;
    }

    @Override
    protected void onPostExecute(GetPeakTimeInfoResult getPeakTimeInfoResult) {
        super.onPostExecute(getPeakTimeInfoResult);
        // The listener fires only when the server reports error 0 and the info is present; it is
        // never told about failures.
        if (getPeakTimeInfoResult != null && getPeakTimeInfoResult.getError() == 0) {
            if (getPeakTimeInfoResult.getElectricpriinfo() != null) {
                AppContents.getSettingInfo().setPeakTimeInfo(getPeakTimeInfoResult.getElectricpriinfo());
                if (mGetPeakListener != null) {
                    mGetPeakListener.success();
                }
            }
        }
    }

    public interface GetPeakListener {
        void success();
    }
}
