/*
 * Shows set-top-box providers for a chosen province and city and passes the picked one on to
 * RMStbMatchReadyActivity. On a Chinese locale, init restores the last address from the
 * "rm_stb_address" preferences as JSON. When both parts exist, QueryBrandListTask fetches the
 * cloud list for the city id and appends the user's private providers stored for that same
 * address. The address button opens RMStbAddressChooseActivity, first fetching and storing the
 * province table from the cloud when it is empty locally. The returned address is saved and the
 * list reloaded.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.ProvinceCityInfoDao;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.PrivateDataProviderInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserPrivateDateGetParam;
import cn.com.fennetec.smartplus.http.data.UserPrivateDateGetResult;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;
import cn.com.fennetec.smartplus.view.SearchEngine;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RMStbBrandListActivity extends TitleActivity{

	private Button mAddressBtn;
	private ListView mBrandListView;
	private TextView mTOPboxUnSupportView;
	private LinearLayout mTOPboxSupportView;
	/**
	 * This is the same instance handed to ProviderAdapter, so it is only changed in place (clear
	 * and addAll) before notifyDataSetChanged.
	 */
	private ArrayList<RmStbProviderInfo> mProviderList = new ArrayList<RmStbProviderInfo>();
	
	private ProvinceInfo mProvinceInfo;
	private CityInfo mCityInfo;
	private ProviderAdapter mProviderAdapter;
	
	private SharedPreferences mSharedPreferences;
	
	private String mIconPath;
	/**
	 * Null until QueryBrandListTask parses private data. It is written on the background thread
	 * and read by the "mine" button.
	 */
	private ArrayList<PrivateDataProviderInfo> mPrivateDataProviderList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_stb_brand_list_layout);
		setTitle(R.string.str_devices_set_top_box_brand);
		setBackWhiteVisible();
		
		// Private preference file holding the last chosen address as JSON under the keys
		// ProvinceInfo and CityInfo.
		mSharedPreferences = getSharedPreferences("rm_stb_address", Context.MODE_PRIVATE);
		mIconPath = this.getIntent().getStringExtra("INTENT_IMAGE_PATH");
		findView();
		setListener();
		init();

		// The adapter is built after init(), even though init may start QueryBrandListTask.
		// onPostExecute is posted to the main thread, so it runs after onCreate returns, by which
		// time mProviderAdapter is set.
		mProviderAdapter = new ProviderAdapter(mProviderList);
		
		mBrandListView.setAdapter(mProviderAdapter);
		
	}
	
	
	private void findView(){
		mAddressBtn = (Button)this.findViewById(R.id.btn_address);
		mBrandListView = (ListView)this.findViewById(R.id.brand_listview);
		mTOPboxUnSupportView = (TextView)this.findViewById(R.id.topbox_doest_support_view);
		mTOPboxSupportView = (LinearLayout)this.findViewById(R.id.topbox_support_layout);
	}
	
	private void setListener(){
		// "My provider": a provider of the user's own for the chosen address (CustomProviderActivity)
		setRightWhitTextBtnOnClickListener(getString(R.string.str_devices_set_top_box_mine), new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// Copying the incoming intent carries its extras (name, room, device, image path)
				// on to CustomProviderActivity, along with the address and the private list.
				Intent intent = new Intent(getIntent());
				intent.putExtra("INTENT_CROP_X", mProvinceInfo);
				intent.putExtra("INTENT_CROP_Y", mCityInfo);
				intent.putExtra("INTENT_ARRAY", mPrivateDataProviderList);
				startActivity(intent.setClass(RMStbBrandListActivity.this, CustomProviderActivity.class));
			}
		});
		mAddressBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// A filled local province table goes straight to the chooser. An empty one is
				// fetched first, and QueryProvinceTask then opens the chooser itself.
				if(hasProvinceList()){
					toSelectProvinceActivity();
				}else{
					new QueryProvinceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}
			}
		});
		
		mBrandListView.setOnItemClickListener(new OnSingleItemClickListener() {
			
			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes mProviderList directly, which holds the cloud providers
				// followed by any matching private ones.
				intent.putExtra("INTENT_PROVIDER", (Serializable)mProviderList.get(position));
				intent.putExtra("INTENT_CROP_X", mProvinceInfo);
				intent.putExtra("INTENT_CROP_Y", mCityInfo);
				intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
				intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
				intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
				intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
				intent.setClass(RMStbBrandListActivity.this, RMStbMatchReadyActivity.class);
				startActivity(intent);
				
			}
		});
	}
	
	
	private void init(){
		// Non-Chinese locales only see the unsupported notice: no address is restored and no query
		// runs.
		if(BLCommonUtils.isZh(this)){
			mTOPboxUnSupportView.setVisibility(View.GONE);
			mTOPboxSupportView.setVisibility(View.VISIBLE);
			
			String proviceStr = null;
			String citryStr = null;
			// When the setting flag is on, the saved address is removed and the flag cleared. This
			// visit then starts without an address and shows an empty list, and later visits
			// restore whatever the user saves.
			if(AppContents.getSettingInfo().isInitStbListIndex()){
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.remove("ProvinceInfo");
				editor.remove("CityInfo");
				editor.apply();
				
				AppContents.getSettingInfo().setInitStbListIndex(false);
			}else{
				proviceStr = mSharedPreferences.getString("ProvinceInfo", null);
		        citryStr = mSharedPreferences.getString("CityInfo", null);
			}
			
			try {
				if (!TextUtils.isEmpty(proviceStr)) {
					mProvinceInfo = JSON.parseObject(proviceStr,
							ProvinceInfo.class);
					// Restored JSON ids are copied into locateid as int.
					mProvinceInfo.setLocateid((int)mProvinceInfo.getProvinceid());
				}
				if (!TextUtils.isEmpty(citryStr)) {
					mCityInfo = JSON.parseObject(citryStr, CityInfo.class);
					mCityInfo.setLocateid((int)mCityInfo.getCityid());
				}
				// The list is queried only when both parts are present. Any parse failure is
				// caught, and the screen stays without a list.
				if(mProvinceInfo != null && mCityInfo != null){
					initView();

					new QueryBrandListTask().execute();
				}
			} catch (Exception e) {
			}
		}else{
			mTOPboxUnSupportView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Returns false only when the query succeeds and finds no rows. A SQLException falls through
	 * to true, and the chooser opens.
	 */
	private boolean hasProvinceList(){
		try {
			ProvinceCityInfoDao dao = new ProvinceCityInfoDao(getHelper());
			if(dao.queryProvinceAllList().isEmpty()){
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void toSelectProvinceActivity(){
		Intent intent = new Intent();
		intent.putExtra("INTENT_CROP_X", mProvinceInfo);
		intent.putExtra("INTENT_CROP_Y", mCityInfo);
		intent.setClass(RMStbBrandListActivity.this, RMStbAddressChooseActivity.class);
		// Request code 5 is the one onActivityResult checks.
		startActivityForResult(intent, 5);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == RESULT_OK) {
			// Both parts are saved as JSON with commit before the reload, so the next visit's init
			// finds this address.
			mProvinceInfo = (ProvinceInfo)data.getSerializableExtra("INTENT_CROP_X");
			mCityInfo = (CityInfo)data.getSerializableExtra("INTENT_CROP_Y");
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("ProvinceInfo", JSON.toJSONString(mProvinceInfo));
			editor.putString("CityInfo", JSON.toJSONString(mCityInfo));
			editor.commit();
			initView();
			new QueryBrandListTask().execute();
		}
	}
	
	/**
	 * Runs on QueryBrandListTask's background thread and needs a successful timestamp result. That
	 * result's key AES-encrypts the JSON request for key PRI_DATA_KEY_PROVIDER in the current
	 * family. The header signature is the MD5 of the JSON, a fixed string, the timestamp and the
	 * user id. Returns null when the timestamp call fails.
	 */
	private UserPrivateDateGetResult getUserPrivateDateGetResult(){
		RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
		UserPrivateDateGetResult result = null;
		if(requestTimestampResult != null && requestTimestampResult.getError() == 0){
			UserPrivateDateGetParam dateGetParam = new UserPrivateDateGetParam();
			dateGetParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
			dateGetParam.setKey("PRI_DATA_KEY_PROVIDER");
			String jsonParam = JSON.toJSONString(dateGetParam);
			byte[] dataBinary = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), jsonParam);
			UserHeadParam baseHeadParam = new UserHeadParam(
					requestTimestampResult.getTimestamp(),
					BLEncryptUtils.MD5String(jsonParam + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
			baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
			baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
			baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
			BLHttpPostFileAccessor http = new BLHttpPostFileAccessor(this);
			http.setToastError(false);
			result = http.execute(
					BLApiUrls.Family.GET_USER_PRIVATE_DAT(),
					baseHeadParam,
					dataBinary,
					UserPrivateDateGetResult.class);
		}
		
		return result;
	}
	
	private void initView(){
		// The label is province, three spaces, then city. With only a city set, it shows just the
		// city.
		StringBuffer itemName = new  StringBuffer();
		if (mProvinceInfo != null) {
			itemName.append(mProvinceInfo.getProvince());
			itemName.append("   ");
		}
		if (mCityInfo != null) {
			itemName.append(mCityInfo.getCity());
		}
		mAddressBtn.setText(itemName.toString());
	}
	
	/**
	 * Each row is a new LinearLayout holding one TextView of fixed 45dp height. It is built fresh
	 * on every getView call, and convertView is ignored.
	 */
	class ProviderAdapter extends ArrayAdapter<RmStbProviderInfo> {

		public int viewhHeight = 0;

		public ProviderAdapter(List<RmStbProviderInfo> objects) {
			super(RMStbBrandListActivity.this, 0, 0, objects);
			viewhHeight = BLCommonUtils.dip2px(RMStbBrandListActivity.this, 45);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RmStbProviderInfo provider = this.getItem(position);
			LinearLayout linearLayout = new LinearLayout(RMStbBrandListActivity.this);
			TextView brandView = new TextView(RMStbBrandListActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, viewhHeight);
			brandView.setLayoutParams(params);
			brandView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			brandView.setGravity(Gravity.CENTER_VERTICAL);
			brandView.setTextColor(RMStbBrandListActivity.this.getResources().getColor(R.color.bl_black_color));
			brandView.setText(provider.getProvider());
			linearLayout.addView(brandView);

			return linearLayout;
		}

	}
	
	/**
	 * Loads providers for mCityInfo's id, then merges in private ones. Any exception in the
	 * request yields a null result, which onPostExecute ignores.
	 */
	class QueryBrandListTask extends AsyncTask<Void, Void,RmStbProviderInfoResult> {
		BLProgressDialog progressDialog;
		RmStbProviderInfoResult providerResult;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMStbBrandListActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected RmStbProviderInfoResult doInBackground(Void... params) {
			RmStbProviderInfoResult result = null;
			try {
				/*usual argument to reset header*/
				UserHeadParam baseHeadParam = new UserHeadParam();
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
				baseHeadParam.setLicenseid(BLLet.getLicenseId());
				// The timestamp is in whole seconds: 1234567890123 ms becomes "1234567890".
				baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("locateid", mCityInfo.getCityid());
				String requestJson = jsonObject.toString();
				
				BLHttpPostAccessor http = new BLHttpPostAccessor(RMStbBrandListActivity.this);
				// The sign is computed over the URL without its query. replaceAll drops the first
				// '?' and everything after it, so "a/list?x=1" becomes "a/list".
				baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST().replaceAll("\\?.+", ""), null);
				providerResult = http.execute(
						BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST(),
						baseHeadParam, 
						requestJson,
						RmStbProviderInfoResult.class);
				if(providerResult != null && providerResult.getError() ==0 && providerResult.getProviderinfo() != null){
					// Private data is fetched only after a good cloud list, since its providers
					// are appended to that list.
					UserPrivateDateGetResult dateGetResult = getUserPrivateDateGetResult();
					if(dateGetResult != null && dateGetResult.getError() ==0 && dateGetResult.getData() != null){
						try {
							mPrivateDataProviderList = (ArrayList<PrivateDataProviderInfo>)JSON.parseArray(dateGetResult.getData(),
									PrivateDataProviderInfo.class);
							// Only entries whose province and city ids both match the current
							// address add providers, placed after the cloud ones. Duplicates are
							// kept.
							for(PrivateDataProviderInfo temp : mPrivateDataProviderList){
								if(temp.getProvinceInfoId() == mProvinceInfo.getProvinceid() 
										&& temp.getCityInfoId() == mCityInfo.getCityid()){
									providerResult.getProviderinfo().addAll(temp.getProviderList());
								}
							}
						} catch (Exception e) {
						}
					}
				}
				
				// Set even for an error reply; onPostExecute checks the error code.
				result = providerResult;
			} catch (Exception e) {
				e.printStackTrace();
				
			}

			return result;
		}

		@Override
		protected void onPostExecute(RmStbProviderInfoResult result) {
			super.onPostExecute(result);
			// The dialog is closed on every outcome before the result is checked.
			progressDialog.dismiss();
			// A failed query leaves the previous list unchanged.
			if(result != null && result.getError() == 0 && result.getProviderinfo() != null){
				mProviderList.clear();
				mProviderList.addAll(result.getProviderinfo());
				mProviderAdapter.notifyDataSetChanged();
			}
			
		}

	}
	
	private class QueryProvinceTask extends AsyncTask<Void, Void,ProvinceResult> {
		BLProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMStbBrandListActivity.this, null);
			progressDialog.show();
		}
		
		@Override
		protected ProvinceResult doInBackground(Void... params) {
			ProvinceResult cityListResult = null;
			try {
				SearchEngine.initHanziPinYin(RMStbBrandListActivity.this);
				/*usual argument to reset header*/
				UserHeadParam baseHeadParam = new UserHeadParam();
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
				baseHeadParam.setLicenseid(BLLet.getLicenseId());
				baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				JSONObject jsonObject = new JSONObject();
				// Provinces are requested with a fixed locateid of 1, unlike brands, which send
				// the city id.
				jsonObject.put("locateid", 1);
				String requestJson = jsonObject.toString();
				
				BLHttpPostAccessor http = new BLHttpPostAccessor(RMStbBrandListActivity.this);
				baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
				cityListResult = http.execute(
						BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(),
						baseHeadParam, 
						requestJson,
						ProvinceResult.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cityListResult;
		}
		
		@Override
		protected void onPostExecute(ProvinceResult cityListResult) {
			super.onPostExecute(cityListResult);
			progressDialog.dismiss();
			// On success the provinces go into the local table first, so hasProvinceList is true
			// next time, and then the chooser opens. A failure or a SQLException opens nothing.
			if(cityListResult !=null && cityListResult.getError() == 0 && cityListResult.getProvinceinfo() != null){
				try {
					ProvinceCityInfoDao dao = new ProvinceCityInfoDao(getHelper());
					dao.createProvinceList(cityListResult.getProvinceinfo());
					toSelectProvinceActivity();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
