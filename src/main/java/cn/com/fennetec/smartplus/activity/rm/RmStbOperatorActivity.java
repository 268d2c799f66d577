/*
 * Lets the user pick a set-top-box brand for the city given in the INTENT_OBJECT locate info, and
 * returns the choice to the caller. After SearchEngine.prepare, brands are read from the local
 * database. If none are stored, they are fetched from the cloud providers API, saved and read
 * again. The layout is inflated only afterwards, on the UI thread, and a hint replaces the list
 * when no brands exist. Typed text filters the list in lowercase, and tapping a brand finishes
 * with RESULT_OK and an RmStbProviderInfo.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.BLStbBrandInfoDao;
import cn.com.fennetec.smartplus.db.data.BLStbBrandInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.PostCodeLocateInfo;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.SearchEngine;
import cn.com.fennetec.smartplus.view.StbBrandGroupListView;
import cn.com.fennetec.smartplus.view.StbBrandListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class RmStbOperatorActivity extends TitleActivity implements TextWatcher, StbBrandGroupListView.OnItemClickListener {
	private StbBrandListView listView;
	private EditText editText;
	private ImageView mClearButton;
	private TextView mOperatorHintView;

	private PostCodeLocateInfo mLocateInfo;// 定位信息

	/**
	 * Keys are index letters in the order they are inserted, A to Z and then "#". Each value holds
	 * that bucket's brands.
	 */
	private LinkedHashMap<String, ArrayList<BLStbBrandInfo>> mBrandData = new LinkedHashMap<String, ArrayList<BLStbBrandInfo>>();
	private BLProgressDialog mBLProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackWhiteVisible();
		mLocateInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
		mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
		mBLProgressDialog.show();
		// The brand query runs inside the prepare callback, so the list content is ready before
		// any view exists.
		SearchEngine.prepare(this, new Runnable() {
			@Override
			public void run() {
				queryCloudBrandList();
				// All view lookups and setup are posted to the UI thread after the query, because
				// the layout is only set here.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBLProgressDialog.dismiss();
						setContentView(R.layout.rm_stb_operator_layout);
						listView = findViewById(R.id.ac_brand_listview);
						editText = findViewById(R.id.et_put_identify);
						mClearButton = findViewById(R.id.iv_clear);
						mOperatorHintView = findViewById(R.id.no_operator_hint);
						listView.init(RmStbOperatorActivity.this, mBrandData);
						listView.setScrollBarVisibility(View.GONE);
						setListener();
						// Exactly one of the list and the no-operator hint is visible, chosen by
						// whether any brand bucket was filled.
						listView.setVisibility(mBrandData.isEmpty() ? View.GONE : View.VISIBLE);
						mOperatorHintView.setVisibility(mBrandData.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
		initView();
	}

	private void initView() {
		setTitle(R.string.str_choose_set_top_box_brand);
	}

	private void queryCloudBrandList() {
		try {
			initData();
			// The network request is made only when the local cache for this city is empty.
			if (mBrandData.size() == 0) {
				UserHeadParam baseHeadParam = new UserHeadParam();
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
				baseHeadParam.setLicenseid(BLLet.getLicenseId());
				// The timestamp is in whole seconds; for example, 1700000000123 ms becomes
				// "1700000000".
				baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				// The signature is computed over the URL with everything from the first "?"
				// removed, so only the path part is signed.
				baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST().replaceAll("\\?.+", ""), null);
				JSONObject bodyObj = new JSONObject();
				bodyObj.put("locateid", mLocateInfo.getCityid());
				String bodyStr = bodyObj.toString();
				BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
				RmStbProviderInfoResult result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST(), baseHeadParam, bodyStr, RmStbProviderInfoResult.class);
				// An error code of 0 means success. The providers are then stored under this city
				// id and the buckets are rebuilt from the database.
				if (result != null && result.getError() == 0) {
					BLStbBrandInfoDao dao = new BLStbBrandInfoDao(getHelper());
					dao.createBrandAcList(result.getProviderinfo(), mLocateInfo.getCityid());
					initData();
				}
			}

		} catch (Exception e) {
			// Any failure, including network or JSON errors, is only logged, which leaves
			// mBrandData as it was and may show the empty hint.
			e.printStackTrace();
		}
	}

	// 初始化数据
	private void initData() {
		try {
			mBrandData.clear();
			BLStbBrandInfoDao dao = new BLStbBrandInfoDao(getHelper());
			// There are 27 buckets. The last one, "#", uses the query for brands outside the
			// letter buckets, and each letter bucket uses the normal per-letter query.
			String[] indexs = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
			for (int i = 0; i < indexs.length; i++) {

				ArrayList<BLStbBrandInfo> arrayList;
				if (i == indexs.length - 1) {
					arrayList = (ArrayList<BLStbBrandInfo>) dao.queryBrandStbOtherList(mLocateInfo.getCityid());
				} else {
					arrayList = (ArrayList<BLStbBrandInfo>) dao.queryBrandStbNorList(indexs[i], mLocateInfo.getCityid());
				}
				// Empty buckets are left out. For example, if only B and # have brands, the map
				// holds two keys, in the order B then #.
				if (!arrayList.isEmpty()) {
					mBrandData.put(indexs[i], arrayList);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The search text is lowercased before the list filters on it.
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
	public void onItemClick(View view, int group, int position) {
		// Negative positions are ignored. Only a real brand row produces a result.
		if (position >= 0) {
			BLStbBrandInfo brandInfo = (BLStbBrandInfo) listView.getCountry(group, position);
			RmStbProviderInfo stbProviderInfo = new RmStbProviderInfo();
			stbProviderInfo.setProvider(brandInfo.getName());
			stbProviderInfo.setProviderid(brandInfo.getBrandid());
			Intent intent = new Intent();
			intent.putExtra("INTENT_OBJECT", stbProviderInfo);
			// The result goes back under INTENT_OBJECT, where RmStbOperatorServicesActivity reads
			// it as a Serializable.
			setResult(RESULT_OK, intent);
			back();
		}
	}
}
