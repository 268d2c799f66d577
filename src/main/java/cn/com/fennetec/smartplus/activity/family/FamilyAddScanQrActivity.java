/*
 * Scans a QR code, asks the server which family it belongs to, and on success opens
 * FamilyInfoJoinActivity with the scanned code and the server's reply. The capture base class
 * calls OnDealQR with each decoded text, which starts QueryFamilyQrTask. That task shows a
 * progress dialog and fetches a timestamp and key. It then signs and encrypts a request body and
 * posts it off the main thread. onPostExecute either moves on to the join screen or, after a
 * delay, hands control back to the base class through scanQrCodeFailed. Two extra buttons lead to
 * the invite screen and to the nearby family list instead.
 */
package cn.com.fennetec.smartplus.activity.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.FamilyAddByQrActivity;
import cn.com.fennetec.smartplus.activity.LocalFamilyListActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyQrInfoParam;
import cn.com.fennetec.smartplus.http.data.QueryQrFamilyResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.scans.activity.CaptureBaseAcytivity;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddScanQrActivity extends CaptureBaseAcytivity {

    private RelativeLayout mNearByBtn;

    /**
     * Receives the decoded QR text. Null or empty text is ignored, so no task and no progress
     * dialog start for it.
     */
    @Override
    public void OnDealQR(String result) {
        if (!TextUtils.isEmpty(result)) {
            //查询二维码信息
            QueryFamilyQrTask queryFamilyQrTask = new QueryFamilyQrTask();
            queryFamilyQrTask.execute(result);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.family_add_scan_qr_layout);
        setHintText(getString(R.string.str_scan_family_qrcode));
        setTitle(R.string.str_join_family);
        setBackWhiteVisible();

        mNearByBtn = (RelativeLayout) findViewById(R.id.btn_nearby_family_list);

        setListener();

    }

    private void setListener() {

        // The right title button opens the screen for inviting others by QR code. Both buttons use
        // OnSingleClickListener and only start another activity.
        setRightWhitTextBtnOnClickListener(getString(R.string.str_family_invite_to_join),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(FamilyAddScanQrActivity.this,
                                FamilyAddByQrActivity.class);
                        startActivity(intent);
                    }
                });

        mNearByBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(FamilyAddScanQrActivity.this, LocalFamilyListActivity.class);
                startActivity(intent);

            }
        });

    }


    /**
     * Runs the family lookup for one scanned code. Each scan builds a new instance because an
     * AsyncTask instance can be executed only once.
     */
    private class QueryFamilyQrTask extends AsyncTask<String,Void,QueryQrFamilyResult>  {

        private BLProgressDialog blProgressDialog;
        /**
         * Holds the lower-cased code so that onPostExecute passes exactly the value that was sent
         * to the join screen.
         */
        private String mQrInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog
                    .createDialog(FamilyAddScanQrActivity.this, null);
            blProgressDialog.show();

        }


        @Override
        protected QueryQrFamilyResult doInBackground(String... params) {
            // Only params[0] is used, and it is lower-cased before being both sent and forwarded;
            // for example "AbC1" becomes "abc1".
            mQrInfo = params[0].toLowerCase();
            // The timestamp result supplies both the timestamp used in the signature and the key
            // used to encrypt the body. Without a result whose error is 0, no request is made and
            // null is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyAddScanQrActivity.this);

            if(timestampResult != null && timestampResult.getError() == 0){
                FamilyQrInfoParam addFamilyParam = new FamilyQrInfoParam();
                addFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                addFamilyParam.setQrcode(mQrInfo);

                String json = JSON.toJSONString(addFamilyParam);

                // The header signature is the MD5 of four values joined in this order: the JSON
                // body, a fixed string, the timestamp and the user id. The same user id is also
                // set in both the body and the header.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String( json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());

                // The JSON text is AES-encrypted with the key bytes parsed from the timestamp
                // result's key string.
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),json);
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(FamilyAddScanQrActivity.this);
                return postAccessor.execute(
                        BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(),
                        baseHeadParam,
                        bodyBytes,
                        QueryQrFamilyResult.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final QueryQrFamilyResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Only error code 0 counts as success. A null result covers both a failed timestamp
            // fetch and a failed post.
            if(result != null && result.getError() == 0){
                Intent intent = new Intent();
                intent.setClass(FamilyAddScanQrActivity.this, FamilyInfoJoinActivity.class);
                intent.putExtra("INTENT_ID",mQrInfo);
                intent.putExtra("INTENT_FAMILY",result);
                startActivity(intent);
            } else {
                // The Handler is created here on the main thread, so scanQrCodeFailed runs there
                // 1500 ms after the dialog is dismissed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        scanQrCodeFailed();
                    }
                }, 1500);
            }
        }
    }
}
