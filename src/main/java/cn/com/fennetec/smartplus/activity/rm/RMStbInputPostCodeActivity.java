/*
 * Collects a five-digit postal code, looks it up on the server, and sends the code and the first
 * location found to the operator selection screen. onCreate reads any earlier code and location
 * from the intent, and initView pre-fills them. The text watcher (once five characters are typed)
 * and the next button both call seacheCity. seacheCity checks the length, goes back when the code
 * and its known location are unchanged, and otherwise starts QueryPostcodeTask. That task posts
 * the code with a user header on a background thread and opens the operator page on success. The
 * skip action instead forwards the incoming intent straight to match readiness.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.PostCodeLocateInfo;
import cn.com.fennetec.smartplus.http.data.QueryPostcodeResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入邮政编码
 */
public class RMStbInputPostCodeActivity extends TitleActivity {

    private Button mNextBtn;
    private InputTextView mPostCodeView;
    private TextView mCityView;
    private String mPostCode;
    private PostCodeLocateInfo mLocateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_input_postcode_layout);
        setTitle(R.string.str_family_postcode);
        setBackWhiteVisible();
        // Both extras may be absent; a null mLocateInfo hides the city label and means seacheCity
        // always runs a fresh query.
        mPostCode = getIntent().getStringExtra("INTENT_ID");
        mLocateInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
        findView();
        // initView pre-fills the text before setListener attaches the watcher, so a pre-filled
        // five-digit code does not start a search by itself.
        initView();
        setListener();
    }

    private void findView() {
        mPostCodeView = (InputTextView) findViewById(R.id.post_code_view);
        mCityView = (TextView) findViewById(R.id.city_view);
        mNextBtn = (Button) findViewById(R.id.btn_next);
    }

    private void setListener() {
        // Skipping forwards the incoming intent unchanged to the match-ready screen, with no
        // postal code lookup.
        setRightWhitTextBtnOnClickListener(getString(R.string.str_boot_page_smart_skip), new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                toStbMacthAcivity();
            }
        });

        mPostCodeView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    // The length filter caps input at five, so the fifth character triggers the
                    // query: typing "1234" does nothing, and "12345" searches. Any later edit that
                    // again leaves five characters searches again.
                    if (editable.length() == 5) {
                        seacheCity();
                    }
                }
            }
        });
        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                seacheCity();
            }
        });
    }

    private void initView() {
        // LengthFilter(5) keeps the input at most five characters, which matches the length check
        // in seacheCity; the phone input type brings up a phone-style keypad.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(5)};
        mPostCodeView.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mPostCodeView.getEditText().setFilters(filters);
        mPostCodeView.setTextHint(R.string.str_family_postcode);
        mCityView.setVisibility(View.GONE);
        if (mLocateInfo != null) {
            mCityView.setVisibility(View.VISIBLE);
            // Shows the city name and state name joined by a space, in the str_format_city format.
            mCityView.setText(getString(R.string.str_format_city, mLocateInfo.getCityname() + " " + mLocateInfo.getStatename()));
        }
        mPostCodeView.setText(mPostCode);
    }

    /**
     * 根据邮政编码搜索城市
     */
    private void seacheCity() {
        String postCode = mPostCodeView.getTextString();
        // Because input is capped at five, only a code of exactly five characters gets past this
        // check.
        if (TextUtils.isEmpty(postCode) || postCode.length() < 5) {
            BLAlert.showDilog(RMStbInputPostCodeActivity.this, 0, R.string.str_input_five_postcode, R.string.str_common_sure, 0, null);
        } else {
            // If the code is the one passed in and a location came with it, there is nothing new
            // to look up. For example, an incoming "12345" with a location left as "12345" just
            // goes back, while "12346" queries.
            if (mPostCode != null && mPostCode.equals(postCode) && mLocateInfo != null) {
                back();
                return;
            }
            // A new task is created on each call because an AsyncTask instance can execute only
            // once.
            new QueryPostcodeTask().execute(postCode);
        }
    }

    /**
     * 运营商选择页面
     */
    private void toStbOperatorServicesAcivity(String postCode, PostCodeLocateInfo cityInfo) {
        // Reuses the incoming intent so extras from earlier screens carry forward, overwriting
        // INTENT_ID and INTENT_OBJECT with the new code and location.
        Intent intent = getIntent();
        intent.putExtra("INTENT_ID", postCode);
        intent.putExtra("INTENT_OBJECT", cityInfo);
        intent.setClass(RMStbInputPostCodeActivity.this, RmStbOperatorServicesActivity.class);
        startActivity(intent);
    }

    private void toStbMacthAcivity() {
        Intent intent = getIntent();
        intent.setClass(this, RMStbMatchReadyActivity.class);
        startActivity(intent);
    }

    /**
     * 查询邮政编码对应城市
     */
    private class QueryPostcodeTask extends AsyncTask<String, Void, QueryPostcodeResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute on the UI thread.
         */
        BLProgressDialog progressDialog;
        /**
         * Kept from doInBackground so onPostExecute can forward the same code that was queried.
         */
        private String postCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbInputPostCodeActivity.this);
            progressDialog.show();

        }

        @Override
        protected QueryPostcodeResult doInBackground(String... strings) {
            // Only the first argument is used; execute is called with exactly one code.
            postCode = strings[0];
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("zipcode", postCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String bodyStr = jsonObject.toString();
            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mApplication);
            // The reply is mapped to QueryPostcodeResult; onPostExecute treats a null result as
            // failure.
            return postAccessor.execute(BLApiUrls.IrdaAPI.GET_LOCATIE_BY_ZIP(), baseHeadParam, bodyStr, QueryPostcodeResult.class);
        }

        @Override
        protected void onPostExecute(QueryPostcodeResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null or unsuccessful result only closes the dialog, with no message. A success
            // with no locations shows the postcode error alert.
            if (result != null && result.succeed()) {
                if (result.getLocatelist() != null && !result.getLocatelist().isEmpty()) {
                    // Only the first returned location is used, even when the list holds several.
                    toStbOperatorServicesAcivity(postCode, result.getLocatelist().get(0));
                } else {
                    BLAlert.showDilog(RMStbInputPostCodeActivity.this, 0, R.string.str_postcode_error, R.string.str_common_sure, 0, null);
                }
            }
        }
    }

}
