/*
 * Shows a family's postal address and its country/province, and saves changes to them on a server.
 * onCreate loads the family record by the id passed in the intent and wires the click handlers. It
 * then asks CountryContentProvider for country data; when that data is ready, the stored location
 * codes are matched to names and displayed. The address row opens FamilyAddressEditActivity, and
 * the country row opens CountrySelectActivity for a new selection. Both the update button and the
 * title save button run SaveFamilyInfoTake, which builds a signed, encrypted edit request and, on
 * success, writes the new address, version and location back into mBlFamilyInfo and local storage.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.FamilyLocation;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.CountryContentProvider;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyMapAddressActivity extends TitleActivity {

	/**
	 * Request code for CountrySelectActivity; onActivityResult only accepts a picked country when
	 * this code comes back with RESULT_OK.
	 */
	private static final int EDIT_COUNTRY = 6;

	private LinearLayout.LayoutParams mParams;

	private float zoom;
	private double mLatitude;
	private double mLongitude;

	private BLFamilyInfo mBlFamilyInfo;

	private LinearLayout mAddressLayout;
	private TextView mFamilyAddressView;
	private TextView mCountryView;

	private LinearLayout mCountryAddressLayout;
	private CountryContentProvider mCountryContentProvider;
	private Button mUpdateLatButton;

	/**
	 * Current country/province choice, set from the stored location codes once country data loads,
	 * or from the picker. While it is null, a save sends the family's existing location object
	 * instead.
	 */
	private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
	/**
	 * Address offered as a replacement for the stored one. When it is non-empty, the update button
	 * asks the user whether to send it; a successful save clears it.
	 */
	private String mCacheAddress;
	private LinearLayout mContainerLayout;
	private Bundle savedInstanceState;

	private boolean mMove = false;
	private boolean mIsAmapDisplay = true;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.family_map_layout);
		setBackWhiteVisible();
		this.savedInstanceState = savedInstanceState;
		mCountryContentProvider = CountryContentProvider.getInstance(this);

		String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");

		mBlFamilyInfo = mApplication.mBLFamilyManager
				.queryFamilyInfo(familyId);

		findView();

		setListener();

		initView(savedInstanceState);

		initLocationView();
	}

	private void findView() {
		mUpdateLatButton = (Button) findViewById(R.id.btn_update_lat);
		mFamilyAddressView = (TextView) findViewById(R.id.family_address_view);
		mCountryView = (TextView) findViewById(R.id.country_view);
		mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
		mCountryAddressLayout = (LinearLayout) findViewById(R.id.country_address_layout);
		mContainerLayout = (LinearLayout) findViewById(R.id.map_container);

	}

	/**
	 * Only prepares full-size layout params; the address and title text are filled by the
	 * no-argument initView, called from onResume.
	 */
	private void initView(Bundle savedInstanceState) {
		mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);


	}

	private void setListener() {
		mAddressLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_FAMILY_ID",
						mBlFamilyInfo.getFamilyId());
				intent.setClass(FamilyMapAddressActivity.this,
						FamilyAddressEditActivity.class);
				startActivity(intent);
			}
		});
		
		
		// With no cached address, saves with false so the stored address is kept. Otherwise a
		// dialog shows the cached address: confirming saves with true so it becomes the mail
		// address, and cancelling still saves but keeps the stored one.
		mUpdateLatButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (TextUtils.isEmpty(mCacheAddress)) {
					new SaveFamilyInfoTake().execute(false);
				} else {
					BLAlert.showDilog(FamilyMapAddressActivity.this,
							getString(R.string.str_common_hint),
							mCacheAddress, 
							getString(R.string.str_common_sure), 
							getString(R.string.str_common_cancel), 
							new BLDialogOnClickListener() {
								@Override
								public void onPositiveClick() {
									new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,new Boolean[] { true });
								}
								@Override
								public void onNegativeClick() {
									new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,new Boolean[] { false });
								}
							});
				}

			}
		});
		
		mCountryAddressLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FamilyMapAddressActivity.this,
						CountrySelectActivity.class);
				intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
				startActivityForResult(intent, EDIT_COUNTRY);
			}
		});
		
		// The only save path built with finishActivity true, so the screen closes after a
		// successful save. The false argument keeps the stored address.
		setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {

				new SaveFamilyInfoTake(true)
						.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,false);
			}
		});

	}

	/**
	 * Country names can only be resolved after CountryContentProvider has its data, so matching
	 * waits for the download callback. Families without a stored location leave the country view
	 * untouched.
	 */
	private void initLocationView(){
		mCountryContentProvider.initData(new OnCountryDataDownLoadListener() { 
			@Override
			public void onDownLoad(int resultCode) {
				// 0 means the country data loaded successfully
				if (resultCode == 0) {
					FamilyLocation familyLocation = mBlFamilyInfo.getLocationObject();
					if(familyLocation != null){
						mMatchCountryProvinceInfo = mCountryContentProvider
								.matchCountryProvinceByCode(
										familyLocation.getCountry(),
										familyLocation.getProvince());
						
						refreshCountryView();
					}
				}
			}
		});


	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_COUNTRY && resultCode == RESULT_OK) {
			mMatchCountryProvinceInfo = data
					.getParcelableExtra("INTENT_VALUE");
			refreshCountryView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the label as the country name, followed by a space and the province name when a
	 * province is selected. For example, a country "X" with province "Y" shows "X Y", and "X"
	 * alone shows "X".
	 */
	private void refreshCountryView() {
		if (mMatchCountryProvinceInfo != null) {
			mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo()
					.getCountry());
			if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
				mCountryView.append(" ");
				mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo()
						.getProvince());
			}
		}
	}

	private boolean isInArea(double lat, double lon) {
		if (lat > 3.837031 && lat < 53.563624 && lon < 135.095670
				&& lon > 73.502355) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Background save of the family's address and location. Its Boolean argument picks the mail
	 * address: true sends mCacheAddress, false keeps the stored address. finishActivity decides
	 * whether the activity closes after success.
	 */
	private class SaveFamilyInfoTake extends
			AsyncTask<Boolean, Void, FamilyEditResult> {
		BLProgressDialog blProgressDialog;
		/**
		 * Built in doInBackground and read in onPostExecute, so on success the saved values are
		 * exactly what was sent. It stays null when the timestamp request fails, but then the
		 * result is null too and it is never read.
		 */
		FamilyCreateParam familyCreateParam;
		boolean finishActivity = false;
		
		public SaveFamilyInfoTake(){
			finishActivity = false;
		}
		
		public SaveFamilyInfoTake(boolean finishActivity) {
			this.finishActivity = finishActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(
					FamilyMapAddressActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(Boolean... params) {
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter
					.getTimestamp(FamilyMapAddressActivity.this);

			// A missing timestamp or a nonzero error ends the task with null, which onPostExecute
			// treats as failure: it only dismisses the progress dialog.
			if (requestTimestampResult == null
					|| requestTimestampResult.getError() != 0) {
				return null;
			}

			familyCreateParam = new FamilyCreateParam();
			familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
			familyCreateParam.setName(mBlFamilyInfo.getName());
			familyCreateParam.setFamilyid(mBlFamilyInfo
					.getFamilyId());
			familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
			familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
			familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
			familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
			familyCreateParam.setCity(mBlFamilyInfo.getCity());
			familyCreateParam.setArea(mBlFamilyInfo.getArea());
			familyCreateParam.setProvince(mBlFamilyInfo.getProvince());

			if (params[0]) {
				familyCreateParam.setMailaddress(mCacheAddress);
			} else {
				familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
			}

			// Sends the codes of the selected country and optional province, not their display
			// names. The province code is left unset when only a country is chosen.
			if (mMatchCountryProvinceInfo != null) {
				FamilyLocation familyLocation = new FamilyLocation();
				familyLocation.setCountry(mMatchCountryProvinceInfo
						.getCountryInfo().getCode());
				if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
					familyLocation.setProvince(mMatchCountryProvinceInfo
							.getProvincesInfo().getCode());
				}
				familyCreateParam.setLocation(familyLocation);

			} else {
				familyCreateParam.setLocation(mBlFamilyInfo.getLocationObject());
			}

			final String iFamilycreateParam = JSON
					.toJSONString(familyCreateParam);

			// The signature is an MD5 of the JSON body, a fixed key string, the timestamp and the
			// user id, in that order. The header then carries the timestamp, this signature, the
			// session, the user id and the family id.
			final String sign = BLEncryptUtils.MD5String(iFamilycreateParam
					+ "SIGN_APPKEY_PLACEHOLDER"
					+ requestTimestampResult.getTimestamp()
					+ AppContents.getUserInfo().getUserId());

			UserHeadParam baseHeadParam = new UserHeadParam(
					requestTimestampResult.getTimestamp(), sign);
			baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
			baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
			baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
			// The request body is the same JSON that was signed, encrypted with key bytes parsed
			// from the timestamp response's key.
			final byte[] responseBytes = BLEncryptUtils.aesNoPadding(
					BLCommonUtils.parseStringToByte(requestTimestampResult
							.getKey()), iFamilycreateParam);

			FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(
					FamilyMapAddressActivity.this);

			return familyHttpPostAccesser.execute(
					BLApiUrls.Family.EDIT_FAMILY_INFO(),
					mBlFamilyInfo.getFamilyId(), baseHeadParam, responseBytes,
					FamilyEditResult.class);

		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();

			if (result != null && result.getError() == 0) {
				mCacheAddress = null;
				mBlFamilyInfo.setAddress(familyCreateParam.getMailaddress());
				mBlFamilyInfo.setVersion(result.getVersion());
				if (familyCreateParam.getLocation() != null) {
					mBlFamilyInfo.setLocation(JSON
							.toJSONString(familyCreateParam.getLocation()));
				}
				initView();
				mApplication.mBLFamilyManager.updateFamilyInfo(
						getHelper(), mBlFamilyInfo);

				mUpdateLatButton.setVisibility(View.GONE);
				if(finishActivity){
					finish();
				}

			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	/**
	 * Sets the family name as the title. Shows the stored address, or a prompt string when the
	 * address is empty.
	 */
	private void initView() {
		setTitle(mBlFamilyInfo.getName());

		if (mBlFamilyInfo != null) {
			if (!TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
				mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
			} else {
				mFamilyAddressView
						.setText(R.string.str_settings_place_specify_location);
			}
		}

	}

	private void changeToGoogleMapView() {
		zoom = 15;
		mIsAmapDisplay = false;

	}

}
