/*
 * Prepares set-top-box remote matching. It shows the chosen brand or provider, and on confirmation
 * downloads candidate IR code sets into the static list, then moves to RMStbMatchActivity.
 * onCreate takes city, provider and brand from intent extras, each possibly null.
 * QueryBrandCordListTask posts whichever are present with a signed header and gets back download
 * URLs with per-file random keys. It then fetches each encrypted file, AES-decrypts and parses it,
 * and appends it to list. The next screen opens only when at least one code set was decoded.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.RmBrandListCommonResp;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 机顶盒匹配准备
 */
public class RMStbMatchReadyActivity extends TitleActivity {
    private Button mReadlyButton;

    private TextView mReadyHintView;
    private CityInfo mCityInfo;
    private BLRmBrandInfo mStbBrandInfo;
    private RmStbProviderInfo mStbProviderInfo;
    private TextView mBrandNameView;
    private ImageView mGraphView;
    /**
     * Public and static, so it outlives this activity and is reachable from other classes. Each
     * task run clears it on the UI thread, then fills it on the background thread.
     */
    public static ArrayList<RmTvCodeInfoResult> list = new ArrayList<RmTvCodeInfoResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_match_ready_layout);
        setTitle(R.string.str_devices_prepare);
        setBackWhiteVisible();
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        mStbProviderInfo = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        mStbBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mBrandNameView = (TextView) findViewById(R.id.brand_name_view);
        mReadyHintView = (TextView) findViewById(R.id.hint_view);
        mReadlyButton = (Button) findViewById(R.id.btn_sure);
        mGraphView = (ImageView) findViewById(R.id.graph_view);
    }

    private void setListener() {
        mReadlyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Each tap builds a new task and runs it on the application's FULL_TASK_EXECUTOR
                // instead of AsyncTask's default executor.
                new QueryBrandCordListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void initView() {
        // The brand name wins when both brand and provider are present; with neither, the label
        // keeps its layout text.
        if (mStbBrandInfo != null) {
            mBrandNameView.setText(mStbBrandInfo.getName());
        } else if (mStbProviderInfo != null) {
            mBrandNameView.setText(mStbProviderInfo.getProvidername());
        }
        mReadyHintView.setText(R.string.str_devices_turn_off_tv_using_box_remote_controller);
        mReadlyButton.setText(R.string.str_devices_box_off);
        mGraphView.setImageResource(R.drawable.stb_graph);

    }

    /**
     * 查询遥控器匹配码集合任务
     */
    private class QueryBrandCordListTask extends AsyncTask<Void, Void, BaseResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the background work starts, so code sets from an earlier run never
            // mix with this one.
            list.clear();
            progressDialog = BLProgressDialog.createDialog(RMStbMatchReadyActivity.this, null);
            progressDialog.show();

        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            RmBrandListCommonResp resp = null;
            try {
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                // The timestamp is in whole seconds: 1234567890123 ms becomes "1234567890".
                baseHeadParam.setTimestamp(String.valueOf((System.currentTimeMillis() / 1000)));
                //Head进行签名
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_CODE_LIST().replaceAll("\\?.+", ""), null);
                JSONObject bodyObj = new JSONObject();
                // Each optional id below is added only when its object is non-null, so the body
                // can carry any mix of locateid, providerid and brandid.
                bodyObj.put("devtypeid", 2);
                if (mCityInfo != null) {
                    bodyObj.put("locateid", mCityInfo.getCityid());
                }
                if (mStbProviderInfo != null) {
                    bodyObj.put("providerid", mStbProviderInfo.getProviderid());
                }
                if (mStbBrandInfo != null) {
                    bodyObj.put("brandid", mStbBrandInfo.getBrandid());
                }
                String bodyStr = bodyObj.toString();
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMStbMatchReadyActivity.this);
                resp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_CODE_LIST(), baseHeadParam, bodyStr, RmBrandListCommonResp.class);
                // Any exception here or in the loop, including from a missing response body,
                // reaches the catch below and yields a null result.
                if (resp != null && resp.getError() == 0 && resp.getRespbody().getDownloadinfo() != null) {
                    //根据Url去云端把遥控器的匹配码下载下来
                    BLHttpGetAccessor httpGetAccessor = new BLHttpGetAccessor(RMStbMatchReadyActivity.this);
                    httpGetAccessor.enableJsonLog(false);
                    // Index i pairs each download URL with its random key and IR id through
                    // getUrl(i), getRandkey(i) and getIridByName(i). Timestamp and sign are
                    // recomputed per file because each URL has its own path.
                    for (int i = 0; i < resp.getRespbody().getDownloadinfo().size(); i++) {
                        baseHeadParam.setTimestamp(String.valueOf((System.currentTimeMillis() / 1000)));
                        // The regex "\\?.+" strips the query string before signing, so
                        // ".../code?a=1" is signed as ".../code".
                        baseHeadParam.setSign(resp.getUrl(i).replaceAll("\\?.+", ""), null);
                        byte[] encryptData = httpGetAccessor.execute(resp.getUrl(i), baseHeadParam, null, byte[].class);
                        // The raw bytes are checked as text for "error" so server error replies
                        // are skipped before decryption.
                        String respnseJson = new String(encryptData);
                        if (encryptData.length > 0 && !respnseJson.contains("error")) {
                            // The AES key is the output of aeskeyDecrypt on a fixed prefix joined
                            // with this entry's random key. The IV is the constant
                            // BYTES_RM_CODE_IV, and PKCS7 padding is removed.
                            String jsonStr = BLEncryptUtils.aesPKCS7PaddingDecrypt(BLEncryptUtils.aeskeyDecrypt("<RM_CODE_KEY_PREFIX>" + resp.getRandkey(i)), BLConstants.BYTES_RM_CODE_IV, encryptData);
                            // Empty or error-bearing decryptions are skipped quietly, and the
                            // remaining files are still processed.
                            if (!TextUtils.isEmpty(jsonStr) && !jsonStr.contains("error")) {
                                RmTvCodeInfoResult tvCodeInfoResult = JSON.parseObject(jsonStr, RmTvCodeInfoResult.class);
                                // Tags each parsed code set with the IR id from the same index.
                                tvCodeInfoResult.setIrId(resp.getIridByName(i));
                                list.add(tvCodeInfoResult);
                            }
                        }
                    }


                }

                // Returns null unless at least one code set was added, so nothing usable keeps the
                // user on this screen.
                if (list.size() <= 0) {
                    resp = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resp = null;
            }

            return resp;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Reuses the incoming intent so the city, provider and brand extras reach the
                // match screen, then back() leaves this one.
                Intent intent = getIntent();
                intent.setClass(RMStbMatchReadyActivity.this, RMStbMatchActivity.class);
                startActivity(intent);
                back();
            }
        }
    }

}
