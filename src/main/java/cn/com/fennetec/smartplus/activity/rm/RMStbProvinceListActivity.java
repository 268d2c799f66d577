/*
 * Shows a searchable list of provinces grouped by letter and returns the chosen one to the caller
 * as an activity result. onCreate shows a progress dialog and hands SearchEngine.prepare a
 * callback. That callback fills the local province table from the server if it is empty. Then, on
 * the UI thread, it swaps in the list layout, builds the A to Z grouped data from the database and
 * wires the listeners. Typing filters the list and toggles the clear button. Tapping an entry
 * returns its name and id as a ProvinceInfo under INTENT_ADDRESS with RESULT_OK.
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
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceResult;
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

public class RMStbProvinceListActivity extends TitleActivity implements TextWatcher, GroupListView.OnItemClickListener {

    private CountryListView listView;
    private EditText editText;
    private ImageView mClearButton;
    private BLProgressDialog mBLProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_set_top_box_choose_province);
        setBackWhiteVisible();
        // The dialog stays up until the prepare callback's UI runnable dismisses it after the data
        // is ready.
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();
        SearchEngine.prepare(RMStbProvinceListActivity.this, new Runnable() {

            @Override
            public void run() {
                // Database and network work happen here, while every view change is posted through
                // runOnUiThread below.
                queryProvinceList();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        // The layout is set only now, so the view lookups and setListener must
                        // come after this call or they find nothing.
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(RMStbProvinceListActivity.this, false, initData());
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
                // Clearing the text fires onTextChanged with an empty query, which restores the
                // full list, and afterTextChanged, which hides this button.
                editText.setText(null);
            }
        });
    }

    /**
     * 查询所有省份
     */
    private void queryProvinceList() {
        try {
            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> provinceCityInfoList = provinceCityInfoDao.queryProvinceAllList();
            // The server is asked only when the local table is empty, so later openings read the
            // stored rows. A failed fetch stores nothing, and the next opening tries again.
            if (provinceCityInfoList.isEmpty()) {
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                baseHeadParam.setTimestamp(String.valueOf((System.currentTimeMillis() / 1000)));
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("locateid", 1);
                String bodyStr = bodyObj.toString();
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMStbProvinceListActivity.this);
                //Head进行签名
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
                ProvinceResult result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), baseHeadParam, bodyStr, ProvinceResult.class);

                if (result != null && result.getError() == 0) {
                    provinceCityInfoDao.createProvinceList(result.getProvinceinfo());
                }
            }
        } catch (Exception e) {
            // Errors are only logged; initData then reads whatever the table holds, possibly
            // nothing, giving an empty list.
            e.printStackTrace();
        }
    }

    /**
     * 初始化省份
     */
    private HashMap<Character, ArrayList<String[]>> initData() {
        // LinkedHashMap keeps the groups in insertion order, A to Z. Letters with no provinces get
        // no group at all.
        HashMap<Character, ArrayList<String[]>> hashMap = new LinkedHashMap<Character, ArrayList<String[]>>();
        try {
            ProvinceCityInfoDao cityInfoDao = new ProvinceCityInfoDao(getHelper());
            Character[] indexs = new Character[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
            for (int i = 0; i < indexs.length; i++) {
                List<ProvinceCityInfo> provinceList = cityInfoDao.queryProvinceList(String.valueOf(indexs[i]));
                if (!provinceList.isEmpty()) {
                    ArrayList<String[]> newList = new ArrayList<>();
                    for (int j = 0; j < provinceList.size(); j++) {
                        // Each row is {name, id as text}; onItemClick reads them back at indexes 0
                        // and 1.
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
        // The query is lowercased before filtering, for example "He" searches as "he".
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
        // Only non-negative positions select an entry; others are ignored.
        if (position >= 0) {
            String[] country = listView.getCountry(group, position);
            ProvinceInfo info = new ProvinceInfo();
            info.setProvince(country[0]);
            // Parses back the id that initData stored as text.
            info.setProvinceid(Long.parseLong(country[1]));
            Intent intent = new Intent();
            intent.putExtra("INTENT_ADDRESS", info);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
