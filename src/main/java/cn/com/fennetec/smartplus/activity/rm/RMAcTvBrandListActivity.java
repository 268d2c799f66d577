/*
 * Lets the user pick a remote-control brand for the appliance category given by the "INTENT_TYPE"
 * extra. onCreate shows a progress dialog and calls SearchEngine.prepare. Its callback loads
 * brands from the local database into mBrandData, grouped by index label. If none are stored, it
 * fetches the list from the cloud, saves it and reloads it. The callback then builds the layout on
 * the UI thread. Typing filters the list. Tapping a brand either starts QueryBrandCloudAcListTask,
 * which downloads code files and forwards those that succeed (type 10), or opens the next setup
 * screen directly.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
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
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.BLRmBrandInfoDao;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CloudAcBrandResponse;
import cn.com.fennetec.smartplus.http.data.RmBrandAcListResult;
import cn.com.fennetec.smartplus.http.data.RmBrandListACResp;
import cn.com.fennetec.smartplus.http.data.RmGetBrandSubListParam;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.view.AcBrandGroupListView;
import cn.com.fennetec.smartplus.view.AcBrandListView;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.SearchEngine;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Description: 遥控器空调/电视 品牌列表 <br>
 */
public class RMAcTvBrandListActivity extends TitleActivity implements TextWatcher, AcBrandGroupListView.OnItemClickListener {

    /**
     * Maps group label to brands. Insertion order keeps the popular group first, then A–Z, then
     * "#". It is filled by initData and handed to listView.init.
     */
    private LinkedHashMap<String, ArrayList<BLRmBrandInfo>> mBrandData = new LinkedHashMap<>();

    private EditText editText;
    private ImageView mClearButton;
    private AcBrandListView listView;

    /**
     * Device type id sent to the DAO and the server. It is derived from mType in initBrandType.
     */
    private int mBrandType;
    private BLProgressDialog mBLProgressDialog ;
    /**
     * Raw "INTENT_TYPE" extra. It also picks the branch in onItemClick and hides the scroll bar
     * for 12.
     */
    private int mType;
    /**
     * Passed unchanged to whichever screen is opened next.
     */
    private String mIconPath;
 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_select_brand);
        setBackWhiteVisible();
        // A missing extra gives 0, which initBrandType maps to the default brand type 3.
        mType = getIntent().getIntExtra("INTENT_TYPE",0);

        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");

        // Must run before the query below, because initData and queryCloudBrandList both read
        // mBrandType.
        initBrandType();

        // Shown before any content view exists. It is dismissed only in the UI-thread runnable
        // once the data is ready.
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();

        SearchEngine.prepare(this, new Runnable() {
            @Override
            public void run() {
                // Fills mBrandData before the runnable below passes it to the list view.
                queryCloudBrandList();

                RMAcTvBrandListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mBLProgressDialog.dismiss();
                        // The layout is inflated only here, so listView, editText and mClearButton
                        // stay null until this point. That is why setListener is called only after
                        // they are assigned.
                        setContentView(R.layout.rm_brand_list_layout);
                        listView = (AcBrandListView) findViewById(R.id.ac_brand_listview);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(RMAcTvBrandListActivity.this, mBrandData);

                        setListener();
                        if (mType == 12) {
                            listView.setScrollBarVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Worked example: mType 11 gives 1 and mType 12 gives 2. Both 10 and any other value give 3.
     */
    private void initBrandType() {
        switch (mType){
            case 10:
                mBrandType = 3;
                break;
            case 11:
                mBrandType = 1;
                break;
            case 12:
                mBrandType = 2;
                break;
            default:
                mBrandType = 3;
                break;
        }
    }

    private void queryCloudBrandList() {
        // 开设备类型3为空调，1为电视，2为机顶盒
        try {
            initData();

            // The server is asked only when the database holds no brands of this type. Once brands
            // are stored, later visits read only the database.
            if(mBrandData.size() == 0 ){

                // 向服务器请求
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                // The timestamp is sent in whole seconds, not milliseconds.
                baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));

                JSONObject jsonBodyObj = new JSONObject();
                jsonBodyObj.put("devtypeid", mBrandType);

                String bodys = jsonBodyObj.toString();
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
                // The signature covers the URL with its query string removed: the regex drops
                // everything from the first "?" with at least one character after it.
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_LIST().replaceAll("\\?.+", ""), null);
                CloudAcBrandResponse result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_LIST(), baseHeadParam, bodys, CloudAcBrandResponse.class);

                // On a null result or a non-zero error, mBrandData stays empty and the list opens
                // with no groups.
                if (result != null && result.getError() == 0) {
                    //update brand list result
                    BLRmBrandInfoDao dao = new BLRmBrandInfoDao(getHelper());
                    dao.createBrandList(result.getBrand(),mBrandType);
                    // Reloads from the database so mBrandData holds the stored rows grouped by
                    // label, not the raw response.
                    initData();
                }

            }
        } catch (Exception e) {
            // Any failure here, whether network, JSON or database, is swallowed. The UI is still
            // built with whatever mBrandData holds.
            e.printStackTrace();
        }
    }

    private void initData() {
        try {
            // Cleared first so the second call after a cloud download replaces the groups instead
            // of adding to them.
            mBrandData.clear();
            BLRmBrandInfoDao dao = new BLRmBrandInfoDao(getHelper());
            // 28 labels: index 0 is the popular group, indexes 1–26 are letters and index 27 is
            // "#".
            String[] indexs = new String[]{
                    getString(R.string.str_devices_popular),
                    "A", "B", "C", "D", "E", "F", "G", "H", "I",
                    "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                    "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
            };
            for (int i = 0; i < indexs.length; i++) {
                List<BLRmBrandInfo> arrayList;
                // The first label uses the hot-brand query and the last uses the "other" query.
                // Every letter in between queries brands by that initial.
                if (i == 0) {
                    arrayList = dao.queryBrandHotList(mBrandType);
                } else if(i == indexs.length -1){
                    arrayList = dao.queryBrandOtherList(mBrandType);
                }else {
                    arrayList = dao.queryBrandNorList(indexs[i], mBrandType);
                }

                // Empty groups are left out of the map, so the list shows only labels that have
                // brands.
                if (!arrayList.isEmpty()) {
                    mBrandData.put(indexs[i], (ArrayList<BLRmBrandInfo>) arrayList);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Setting null text fires the TextWatcher. That resets the search and hides this
                // button again.
                editText.setText(null);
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
        // Called on every edit with the lowercased text, including the empty string after
        // clearing.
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
        // Only non-negative positions select a brand; a negative position does nothing.
        if (position >= 0) {
            BLRmBrandInfo brandInfo = listView.getCountry(group, position);
            // Air conditioners (mType 10) get type 3. TV and set-top box both get 1, not the 2
            // used in mBrandType for set-top boxes.
            brandInfo.setType(mType == 10 ? 3 : 1);

            if(mType == 10){
                // Air-conditioner brands need their code files fetched before matching, so this
                // work goes to a background task.
                new QueryBrandCloudAcListTask(brandInfo).execute();
            }else {
                //电视或机顶盒直接匹配
                Intent intent = new Intent();
                // Room, device and name extras are copied from this activity's own intent.
                intent.putExtra("INTENT_CAT", brandInfo);
                intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
                intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                if(mType == 12){
                    //机顶盒
                    intent.setClass(this,RMStbInputPostCodeActivity.class);
                }else{
                    //电视
                    intent.setClass(this, RMTVMatchReadyActivity.class);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Shows a dialog, requests the brand's code list, downloads each listed code file in turn and
     * returns only the URL/key pairs that downloaded.
     */
    private class QueryBrandCloudAcListTask extends AsyncTask<Void, Void, RmBrandAcListResult> {

        BLProgressDialog progressDialog;
        BLRmBrandInfo mBrandInfo;

        QueryBrandCloudAcListTask(BLRmBrandInfo brandInfo) {
            mBrandInfo = brandInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMAcTvBrandListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected RmBrandAcListResult doInBackground(Void... params) {
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // Signed the same way as the brand-list request: over the URL with its query string
            // removed.
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), null);
            RmGetBrandSubListParam rmGetBrandSubListParam = new RmGetBrandSubListParam();
            rmGetBrandSubListParam.setBrandid(mBrandInfo.getBrandid());
            // This is the type set in onItemClick, which is 3 on this path.
            rmGetBrandSubListParam.setDevtypeid(mBrandInfo.getType());

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMAcTvBrandListActivity.this);
            RmBrandListACResp response = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST(), baseHeadParam, JSON.toJSONString(rmGetBrandSubListParam), RmBrandListACResp.class);
            // Stays null when no response arrives, which leads to the network-error toast.
            RmBrandAcListResult result = null;
            if (response != null ) {
                result = new RmBrandAcListResult();
                result.setError(response.getError());
                result.setMsg(response.getMsg());

                // With a non-zero error, the result keeps the error and no URLs. onPostExecute
                // then only dismisses the dialog.
                if (response.getError() == 0) {
                    BLCloudAcPrensenter blCloudAcPrensenter = BLCloudAcPrensenter.init(RMAcTvBrandListActivity.this, null);
                    // Entries are indexed in step through getUrl(i) and getFixkey(i). Each
                    // download is synchronous, so files are fetched one after another on this
                    // worker thread.
                    for (int i = 0; i < response.getRespbody().getDownloadinfo().size(); i++) {
                        blCloudAcPrensenter.setmCodeUrl(BLFileUtils.getNewUrlByUrlKey(response.getUrl(i),response.getFixkey(i)));
                        boolean restFlag = blCloudAcPrensenter.downLoadIrCodeSyn();
                        if (restFlag) {
                            // Adding at the current size appends. The URL and key lists grow
                            // together, so position k in one matches position k in the other.
                            result.getUrl().add(result.getUrl().size(), response.getUrl(i));
                            result.getKey().add(result.getKey().size(), response.getFixkey(i));
                        }
                    }

                    // If every download failed, the result becomes null, which shows the
                    // network-error toast as if no response had arrived.
                    if(result.getUrl().size() == 0){
                        result = null ;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RmBrandAcListResult listResult) {
            super.onPostExecute(listResult);
            // UI work is skipped once the activity is finishing.
            if (!isFinishing()) {
                progressDialog.dismiss();

                if(listResult == null){
                    BLCommonUtils.toastShow(RMAcTvBrandListActivity.this, R.string.str_err_network);

                }else if (listResult != null && listResult.getError() == 0 && listResult.getUrl() != null && !listResult.getUrl().isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_CAT", mBrandInfo);
                    intent.putStringArrayListExtra("INTENT_ARRAY", listResult.getUrl());
                    intent.putStringArrayListExtra("INTENT_ARRAY_REF", listResult.getKey());
                    intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
                    intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                    intent.setClass(RMAcTvBrandListActivity.this,RMCloudAcMatch2Activity.class);
                    startActivity(intent);
                }
            }
        }
    }
}
