/*
 * Lets the user pick a city within the province passed in the intent, and returns it as a CityInfo
 * result. Inside the SearchEngine.prepare callback, it fetches that province's cities from the
 * cloud only when none are stored locally and saves them through ProvinceCityInfoDao. Then, on the
 * UI thread, it sets the layout, builds the letter-grouped map from the database and binds the
 * list and search box. Picking an entry turns its name and id back into a CityInfo and finishes
 * with RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.ProvinceCityInfoDao;
import cn.com.fennetec.smartplus.db.data.ProvinceCityInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.CityInfoResult;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.CountryListView;
import cn.com.fennetec.smartplus.view.GroupListView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.SearchEngine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class RMStbCityListActivity extends TitleActivity implements TextWatcher, GroupListView.OnItemClickListener {
    private CountryListView listView;
    private EditText editText;
    private ProvinceInfo mProvinceInfo;
    private BLProgressDialog mBLProgressDialog;
    private ImageView mClearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.str_devices_set_top_box_choose_city);
        setBackWhiteVisible();
        // queryCityList and initData both read the province id from this object without a null
        // check, so the caller must supply it.
        mProvinceInfo = (ProvinceInfo)getIntent().getSerializableExtra("INTENT_CROP_X");
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();

        SearchEngine.prepare(this, new Runnable() {
            @Override
            public void run() {
                queryCityList();
                RMStbCityListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);

                        // initData reads the database after queryCityList has had its chance to
                        // fill it, so a successful fetch shows up on the first display.
                        listView.init(RMStbCityListActivity.this, false, initData());
                        setListener();
                    }
                });
            }
        });
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                editText.setText(null);
            }
        });
    }

    /**
     * Queries the cloud only when the local database holds no city for this province, posting
     * {"locateid": provinceId} with a header signed over the URL minus its query string. Cities
     * are stored only when the result is non-null with error 0. On failure the database stays
     * empty and the list shows no entries. Exceptions are printed and swallowed.
     */
    private void queryCityList(){
        try {
            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
            if(provinceCityInfoDao.queryAllCityList(mProvinceInfo.getProvinceid()).isEmpty()){
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));

                JSONObject bodyObj = new JSONObject();
                bodyObj.put("locateid", mProvinceInfo.getProvinceid());
                String bodyStr = bodyObj.toString();
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""),null);
                CityInfoResult result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), baseHeadParam, bodyStr, CityInfoResult.class);

                if(result != null && result.getError() == 0){
                    provinceCityInfoDao.createCityList(result.getCityinfo(), mProvinceInfo.getProvinceid());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a LinkedHashMap so sections keep A to Z order. Each city becomes a pair of name and
     * id as text, e.g. id 42 gives {name, "42"}. Letters with no cities get no entry. On
     * SQLException, whatever was built so far is returned.
     */
    private HashMap<Character, ArrayList<String[]>> initData() {
        HashMap<Character, ArrayList<String[]>> hashMap = new LinkedHashMap<Character, ArrayList<String[]>>();
        try {
            ProvinceCityInfoDao cityInfoDao = new ProvinceCityInfoDao(getHelper());
            Character[] indexs = new Character[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

            for (int i = 0; i < indexs.length; i++) {
                List<ProvinceCityInfo> provinceList = cityInfoDao.queryCityList(String.valueOf(indexs[i]),mProvinceInfo.getProvinceid());
                if (!provinceList.isEmpty()) {
                    ArrayList<String[]> newList = new ArrayList<String[]>();
                    for (int j = 0; j < provinceList.size(); j++) {
                        String[] strs = new String[]{provinceList.get(j).getName(), String.valueOf(provinceList.get(j).getMyId())};
                        newList.add(strs);
                    }
                    hashMap.put(indexs[i], newList);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hashMap;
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
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(GroupListView parent, View view, int group, int position) {
        // Only non-negative positions select a city; other values are ignored.
        if (position >= 0) {
            String[] country = listView.getCountry(group, position);
            Intent intent = new Intent();
            CityInfo cityInfo = new CityInfo();
            cityInfo.setCity(country[0]);
            // Parses the id back from the pair built in initData, e.g. "42" becomes 42L.
            cityInfo.setCityid(Long.parseLong(country[1]));
            intent.putExtra("INTENT_ADDRESS", cityInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
