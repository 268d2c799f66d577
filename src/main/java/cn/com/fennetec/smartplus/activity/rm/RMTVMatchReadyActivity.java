/*
 * Shows the chosen TV brand and, when the user confirms, fetches from the cloud the IR code sets
 * for that brand and device type, then opens RMTVMatchActivity with them. onCreate reads the brand
 * and icon path extras before the views are found, wired and filled. The button starts
 * QueryBrandCordListTask. Its doInBackground asks for a download list, then fetches, decrypts and
 * parses each entry into its own list. onPostExecute, which AsyncTask runs after doInBackground
 * returns, forwards that list together with this screen's incoming extras.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLConstants;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.HttpAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.RmBrandListCommonResp;
import cn.com.fennetec.smartplus.http.data.RmGetBrandSubListParam;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

/**
 * 匹配电视准备
 */
public class RMTVMatchReadyActivity extends TitleActivity {

    private TextView mBrandNameView;

    private Button mReadlyButton;

    private BLRmBrandInfo mBrandInfo;

    private String mIconPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_match_ready_layout);
        setTitle(R.string.str_devices_prepare);
        setBackWhiteVisible();
        // mBrandInfo must be non-null, because initView and the task both dereference it.
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mBrandNameView = (TextView) findViewById(R.id.brand_name_view);
        mReadlyButton = (Button) findViewById(R.id.btn_sure);
    }

    private void setListener() {
        mReadlyButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Each click builds a new task, run on the application's shared executor rather
                // than AsyncTask's default serial one.
                new QueryBrandCordListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void initView() {
        // The label is the brand name followed by the localized TV suffix.
        mBrandNameView.setText(mBrandInfo.getName() + getString(R.string.str_devices_tv));
    }

    private class QueryBrandCordListTask extends AsyncTask<Void, Void, BaseResult> {
        private BLProgressDialog progressDialog;

        /**
         * Filled only in doInBackground and read in onPostExecute.
         */
        private ArrayList<RmTvCodeInfoResult> list = new ArrayList<RmTvCodeInfoResult>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTVMatchReadyActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            // The timestamp is in whole seconds, e.g. 12345678 ms becomes "12345".
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The sign is built over the URL with its query string removed: the regex "\\?.+"
            // turns "a/list?x=1" into "a/list". This is the same stripped URL that is posted
            // below.
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), null);

            RmGetBrandSubListParam rmGetBrandSubListParam = new RmGetBrandSubListParam();
            rmGetBrandSubListParam.setBrandid(mBrandInfo.getBrandid());
            rmGetBrandSubListParam.setDevtypeid(mBrandInfo.getType());

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMTVMatchReadyActivity.this);
            RmBrandListCommonResp result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), baseHeadParam, JSON.toJSONString(rmGetBrandSubListParam), RmBrandListCommonResp.class);
            // The per-entry downloads run only when the list call returns error 0. A null or
            // failed result is returned unchanged.
            if (result != null && result.getError() == 0) {
                HttpAccessor httpAccessor = new HttpAccessor(RMTVMatchReadyActivity.this, 2);
                for (int i = 0; i < result.getRespbody().getDownloadinfo().size(); i++) {
                    // The same header object is reused, but its timestamp and sign are redone for
                    // every URL because each download has a different path and a later time.
                    baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                    baseHeadParam.setSign(result.getUrl(i).replaceAll("\\?.+", ""), null);
                    byte[] encryptData = httpAccessor.execute(result.getUrl(i), baseHeadParam, null, byte[].class);
                    String respnseJson = null;
                    if (encryptData != null) {
                        respnseJson = new String(encryptData);
                    }
                    // An entry is skipped if it is null or empty, or if its raw bytes, read as
                    // text, contain "error".
                    if (!((encryptData == null) || (encryptData.length <= 0) || (respnseJson.contains("error")))) {
                        // The AES key comes from aeskeyDecrypt applied to a fixed prefix joined
                        // with this entry's random key. The data is then decrypted with PKCS7
                        // padding and a fixed IV.
                        String jsonStr = BLEncryptUtils.aesPKCS7PaddingDecrypt(BLEncryptUtils.aeskeyDecrypt("RM_CODE_KEY_PLACEHOLDER" + result.getRandkey(i)), BLConstants.BYTES_RM_CODE_IV, encryptData);
                        // A failed decrypt is dropped silently, so the list can be shorter than
                        // downloadinfo, or even empty, while the task still reports success.
                        if (!(TextUtils.isEmpty(jsonStr) || jsonStr.contains("error"))) {
                            RmTvCodeInfoResult tvCodeInfoResult = JSON.parseObject(jsonStr, RmTvCodeInfoResult.class);
                            // The IR id is taken by the same index i as the URL and random key.
                            tvCodeInfoResult.setIrId(result.getIridByName(i));
                            list.add(tvCodeInfoResult);
                        }
                    }
                }
            }
            // Only the list call's result is returned, so navigation never depends on whether the
            // individual downloads succeeded.
            return result;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result check, so it also closes on failure.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_CAT", mBrandInfo);
                intent.putExtra("INTENT_ARRAY", list);
                // Name, room and device extras are passed through unchanged from the intent that
                // opened this screen.
                intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
                intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                intent.setClass(RMTVMatchReadyActivity.this, RMTVMatchActivity.class);
                startActivity(intent);
                // back() runs only after the next screen has been started.
                back();
            }
        }
    }

}
