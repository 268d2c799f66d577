/*
 * Shows the set-top-box channels for the city, provider and provider type carried in the incoming
 * ModuleRelationInfo, grouped under a popular section and letters A to Z, and returns the tapped
 * channel to the caller as the activity result. onCreate shows a progress dialog and, inside the
 * SearchEngine.prepare callback, fetches the channel list from the cloud if none is loaded, stores
 * it through BLRmBrandInfoDao and reloads the grouped data from the database into mBrandData. Only
 * after that does it set the layout, look up the views and bind the list, so every view field
 * stays null until then. Typing in the search box filters the list. The custom-channel button runs
 * QueryAddressTask, which resolves province, city and provider details and opens the custom
 * channel editor with them.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.BLRmBrandInfoDao;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.QueryRmAreaInfoResult;
import cn.com.fennetec.smartplus.http.data.QueryRmCityInfoResult;
import cn.com.fennetec.smartplus.http.data.RmCityInfo;
import cn.com.fennetec.smartplus.http.data.RmQueryProviderInfoResult;
import cn.com.fennetec.smartplus.http.data.RmTvChannelResponse;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.AcBrandGroupListView;
import cn.com.fennetec.smartplus.view.AcBrandListView;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.SearchEngine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class RMStbChannelListActivity extends TitleActivity implements TextWatcher, AcBrandGroupListView.OnItemClickListener {

    private AcBrandListView listView;
    private EditText editText;
    private ImageView mClearButton;
    /**
     * Section title to channels, in display order: the popular title first, then letters.
     * LinkedHashMap keeps insertion order, so sections appear in the order initData adds them.
     */
    private LinkedHashMap<String, ArrayList<BLRmBrandInfo>> mBrandData = new LinkedHashMap<String, ArrayList<BLRmBrandInfo>>();
    private BLProgressDialog mBLProgressDialog;

    private Button mCustomChannelBtn;
    private ModuleRelationInfo mModuleRelationInfo;

    /**
     * cityid, providerid and providertype keep these defaults (0, 0, null) when no
     * ModuleRelationInfo arrives, and initView treats any default as unknown.
     */
    private long cityid = 0;
    private long providerid = 0;
    private String providertype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_tv_station_list);
        setBackWhiteVisible();
        // May be null. The ids then stay at their defaults and QueryAddressTask skips all
        // requests.
        mModuleRelationInfo = (ModuleRelationInfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        if (mModuleRelationInfo != null) {
            providertype = mModuleRelationInfo.getProvidertype();
            cityid = mModuleRelationInfo.getCityid();
            providerid = mModuleRelationInfo.getProviderid();
        }
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();

        // The layout is set only inside this callback, after the data is loaded, so findView,
        // listView.init and the listeners must all run after setContentView on the UI thread.
        SearchEngine.prepare(this, new Runnable() {
            @Override
            public void run() {
                queryChannelList();
                RMStbChannelListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        setContentView(R.layout.rm_brand_list_layout);
                        findView();
                        // The button is shown first; initView, called later, hides it again when
                        // the location data is incomplete.
                        mCustomChannelBtn.setVisibility(View.VISIBLE);
                        listView.init(RMStbChannelListActivity.this, mBrandData);
                        setListener();
                        initView();
                    }
                });
            }
        });
    }

    private void findView() {
        listView = (AcBrandListView) this.findViewById(R.id.ac_brand_listview);
        editText = (EditText) this.findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) this.findViewById(R.id.iv_clear);
        mCustomChannelBtn = (Button) this.findViewById(R.id.btn_custom_channel);
    }

    /**
     * Runs only while mBrandData is empty. It builds a signed header with session, user id,
     * language, license id and a timestamp, then posts an empty JSON body "{}". On success (error
     * 0 and a non-null body), the channels are saved for this city, provider and type. initData
     * then reads the database, so previously stored rows still appear when the response is
     * unusable. Any exception is printed and swallowed, which can leave mBrandData empty.
     */
    private void queryChannelList() {

        try {
            if (mBrandData.size() == 0) {
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                // Seconds, not milliseconds: 12345678 ms / 1000 gives "12345".
                baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                // The sign is computed over the URL without its query string: the regex removes
                // the first '?' and everything after it, so ".../list?a=1" becomes ".../list".
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID().replaceAll("\\?.+", ""),null);

                JSONObject bodyObj = new JSONObject();
                String bodyStr = bodyObj.toString();

                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
                RmTvChannelResponse resultTemp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID(), baseHeadParam, bodyStr, RmTvChannelResponse.class);
                if(resultTemp != null && resultTemp.getError() == 0 && resultTemp.getRespbody() != null){
                    BLRmBrandInfoDao dao = new BLRmBrandInfoDao(getHelper());
                    dao.createChannelList(resultTemp.getRespbody().getTvchannel(), cityid, providerid, providertype);
                }
                initData();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mBrandData from the database. Index 0 uses the localized popular title with the
     * hot-channel query, and each later index uses that letter with the normal-list query. Groups
     * with no rows are skipped, so if no channel falls under "Q", no Q section exists.
     */
    private void initData() {
        try {
            mBrandData.clear();
            BLRmBrandInfoDao dao = new BLRmBrandInfoDao(getHelper());
            String[] indexs = new String[]{getString(R.string.str_devices_popular), "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

            ArrayList<BLRmBrandInfo> arrayList;
            for (int i = 0; i < indexs.length; i++) {
                if (i == 0) {
                    arrayList = (ArrayList<BLRmBrandInfo>) dao.queryChannelHotList(cityid, providerid, providertype);
                } else {
                    arrayList = (ArrayList<BLRmBrandInfo>) dao.queryChannelNorList(indexs[i], cityid, providerid, providertype);
                }
                if (!arrayList.isEmpty()) {
                    mBrandData.put(indexs[i], arrayList);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The custom-channel button is shown only when the city id, provider id and provider type are
     * all known.
     */
    private void initView() {
        if (providerid == 0 || cityid == 0 || providertype == null) {
            mCustomChannelBtn.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires the TextWatcher callbacks. onTextChanged then searches
                // with "", and afterTextChanged hides this button.
                editText.setText(null);
            }
        });

        mCustomChannelBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new QueryAddressTask().execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Search text is lowercased before filtering.
        listView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while the box holds text.
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int group, int position) {
        // Only non-negative positions select a channel; other values are ignored.
        if (position >= 0) {
            BLRmBrandInfo brandInfo = listView.getCountry(group, position);
            Intent intent = new Intent();
            // The selected BLRmBrandInfo goes back to the caller under "INTENT_OBJECT" with
            // RESULT_OK before the screen closes.
            intent.putExtra("INTENT_OBJECT", brandInfo);
            setResult(RESULT_OK, intent);
            back();
        }
    }

    /**
     * Resolves the names needed by the custom channel editor with three POSTs in sequence
     * (province, city, provider). All three share one header object that is re-signed before each
     * call. Results are kept in fields so onPostExecute can read them on the UI thread.
     */
    private class QueryAddressTask extends AsyncTask<Void, Void, Void> {
        private BLProgressDialog progressDialog;

        private QueryRmCityInfoResult cityInfoResult;
        private RmQueryProviderInfoResult providerInfoResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbChannelListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (mModuleRelationInfo != null) {
                    BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMStbChannelListActivity.this);
                    UserHeadParam baseHeadParam = new UserHeadParam();
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                    baseHeadParam.setLicenseid(BLLet.getLicenseId());
                    baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));


                    QueryRmAreaInfoResult provinceInfoResultTmp;
                    QueryRmAreaInfoResult cityInfoResultTmp;

                    JSONObject provinceBodyObj = new JSONObject();
                    // The same area endpoint serves both lookups; only "locateid" differs, first
                    // the province id, then the city id.
                    provinceBodyObj.put("locateid", mModuleRelationInfo.getProvinceid());
                    String proviceBodyStr = provinceBodyObj.toString();

                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""),null);
                    provinceInfoResultTmp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), baseHeadParam, proviceBodyStr, QueryRmAreaInfoResult.class);

                    JSONObject cityBodyObj = new JSONObject();
                    cityBodyObj.put("locateid", mModuleRelationInfo.getCityid());
                    String cityBodyStr = cityBodyObj.toString();

                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""),null);
                    cityInfoResultTmp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), baseHeadParam, cityBodyStr, QueryRmAreaInfoResult.class);


                    cityInfoResult = new QueryRmCityInfoResult();
                    // The province error wins when it is nonzero; otherwise the city error is
                    // used. For example, province 0 and city -1 gives -1, with the city message.
                    cityInfoResult.setError(provinceInfoResultTmp.getError() != 0 ? provinceInfoResultTmp.getError() : cityInfoResultTmp.getError());
                    cityInfoResult.setMsg(provinceInfoResultTmp.getError() != 0 ? provinceInfoResultTmp.getMsg() : cityInfoResultTmp.getMsg());
                    // Province and city names are combined into one RmCityInfo only when both
                    // lookups report error 0.
                    if (cityInfoResult.getError() == 0) {
                        RmCityInfo rmCityInfo = new RmCityInfo();
                        rmCityInfo.setProvince(provinceInfoResultTmp.getRespbody().getName());
                        rmCityInfo.setCity(cityInfoResultTmp.getRespbody().getName());
                        cityInfoResult.setData(rmCityInfo);
                    }

                    JSONObject providerBodyObj = new JSONObject();
                    providerBodyObj.put("providerid", mModuleRelationInfo.getProviderid());
                    String providerBodyStr = providerBodyObj.toString();

                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID().replaceAll("\\?.+", ""),null);
                    providerInfoResult = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID(), baseHeadParam, providerBodyStr, RmQueryProviderInfoResult.class);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The editor opens only when the provider lookup and the merged city lookup both
            // report error 0 and carry data. Otherwise the dialog simply closes.
            if (providerInfoResult != null && providerInfoResult.getError() == 0 && providerInfoResult.getData() != null &&
                    cityInfoResult != null && cityInfoResult.getError() == 0 && cityInfoResult.getData() != null) {
                // Skips starting the editor if this activity is already closing when the task
                // completes.
                if (!RMStbChannelListActivity.this.isFinishing()) {
                    Intent intent = new Intent();
                    intent.setClass(RMStbChannelListActivity.this, RMStbChannelCustomEditActivity.class);
                    // "INTENT_MODULE" is passed through unchanged from the intent that started
                    // this screen.
                    intent.putExtra("INTENT_MODULE", getIntent().getSerializableExtra("INTENT_MODULE"));
                    intent.putExtra("INTENT_OBJECT", mModuleRelationInfo);
                    intent.putExtra("INTENT_ADDRESS", cityInfoResult.getData());
                    intent.putExtra("INTENT_CAT", providerInfoResult.getData());
                    startActivity(intent);
                }
            }

        }
    }
}
