/*
 * Screen where the user types a place name and creates a default family through the family
 * manager. The save button and the Enter key both go to createFamily. That method rejects an empty
 * name or one already used by a family the current user administers, then runs
 * CreateDefaultFamilyTask. The task returns the new family id, and a non-null id opens the home
 * page. The address row opens a country picker, and its choice is kept in
 * mMatchCountryProvinceInfo and shown as country plus optional province. initData can also fill
 * that value by matching location names once country data has loaded.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.fennetec.smartplus.mvp.presenter.CountryContentProvider;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.File;

public class FamilyCreateNameActivity extends TitleActivity {

	private static final int EDIT_FAMILY_NAME = 4;

	private static final int EDIT_FAMILY_ICON = 5;

	/**
	 * Request code for the country picker opened from the address row.
	 */
	private static final int EDIT_COUNTRY = 6;

	private InputTextView mFamilyNameView;

	private ImageView mFamilyIconView;

	private TextView mFamilyAddressView;

	private LinearLayout mIconLyaout;

	private LinearLayout mAddressLayout;

	private BLFamilyInfo mBlFamilyInfo;

	private boolean mAddressEdit = false;

	private boolean mOnLocationChanged = false;

	private String mIconPath;

	private Button mSaveBtn;

	private LinearLayout mContainerLayout;

	private CountryContentProvider mCountryContentProvider;

	/**
	 * Selected country and province, passed to the picker as its starting value and drawn by
	 * refreshCountryView.
	 */
	private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

	private TextView mCountryView;

	private LinearLayout.LayoutParams mParams;

	/**
	 * Location country name used for automatic matching; while null, matchCountryProvinceInfo does
	 * nothing.
	 */
	private String mLocationCountry;

	private String mLocationProvince;

	/**
	 * Set once country data has loaded with code 0.
	 */
	private boolean mInitCountrySuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_create_layout);
		setTitle(R.string.str_settings_create_new_place);
		setBackWhiteVisible();
		mCountryContentProvider = CountryContentProvider
				.getInstance(this);
		findView();
		setListener();
		mBlFamilyInfo = new BLFamilyInfo();
		mFamilyNameView.getEditText().setTextColor(
				getResources().getColor(R.color.bl_black_color));
		mFamilyNameView.getEditText().setHint(R.string.str_settings_place_name);
		// Limits the name field to 50 characters.
		mFamilyNameView.setMaxLength(50);
	}

	private void findView() {
		mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
		mFamilyNameView = (InputTextView) findViewById(R.id.family_name_view);
		mFamilyAddressView = (TextView) findViewById(R.id.family_address_view);
		mCountryView = (TextView) findViewById(R.id.country_view);
		mContainerLayout= (LinearLayout) findViewById(R.id.map_container);
		mIconLyaout = (LinearLayout) findViewById(R.id.icon_layout);
		mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
		mSaveBtn = (Button) findViewById(R.id.btn_save);
	}

	/**
	 * 监听事件
	 */
	private void setListener() {
		mAddressLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(
						FamilyCreateNameActivity.this,
						CountrySelectActivity.class);
				intent.putExtra("INTENT_VALUE",
						mMatchCountryProvinceInfo);
				startActivityForResult(intent, EDIT_COUNTRY);
			}
		});
		mSaveBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				createFamily();
			}

		});
		// Reacts only to ACTION_DOWN of Enter, so one key press triggers one creation; returning
		// true consumes that event.
		mFamilyNameView.getEditText().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean result = false;
						if ((keyCode == KeyEvent.KEYCODE_ENTER)
								&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
							createFamily();
							result = true;
						}
						return result;
					}
				});
	}

	/**
	 * 创建新家庭
	 */
	private void createFamily() {
		String nameString = mFamilyNameView.getTextString();
		if (checkInputMessage(nameString)) {
			// Uses AsyncTask's default executor with the trimmed-down name as the single
			// parameter.
			new CreateDefaultFamilyTask().execute(nameString);
		}
	}

	
	/**
	 * 初始化国家信息
	 */
	private void initData() {
		mCountryContentProvider
				.initData(new OnCountryDataDownLoadListener() {
					@Override
					public void onDownLoad(int code) {
						if (FamilyCreateNameActivity.this.isFinishing()) {
							return;
						}
						// Only code 0 counts as loaded; any other code leaves the flag false and
						// matches nothing.
						if (code == 0) {
							mInitCountrySuccess = true;
							matchCountryProvinceInfo();
						}
					}
				});
	}

	/**
	 * 获取国家信息
	 */
	private void matchCountryProvinceInfo() {
		if (mLocationCountry != null) {
			mMatchCountryProvinceInfo = mCountryContentProvider
					.matchCountryProvinceByName(mLocationCountry,
							mLocationProvince);
			// Auto-match only overwrites an empty country label. If the user already picked "A",
			// the text is non-empty, refresh is false and the view keeps "A".
			boolean refresh = TextUtils.isEmpty(mCountryView.getText().toString());
			refreshCountryView(refresh);
		}
	}

	/**
	 * Returns true only for a non-empty name not already used; each rejection shows its own toast
	 * and returns false.
	 */
	private boolean checkInputMessage(String nameString) {
		boolean result = false;
		if (TextUtils.isEmpty(nameString)) {
			BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
		} else if (existName(nameString)) {
			BLCommonUtils.toastShow(this, R.string.str_scene_rename);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match limited to families whose admin id is the current user. For
	 * example, "Home" owned by another user does not block "Home", and "home" does not clash with
	 * "Home".
	 */
	private boolean existName(String name) {
		boolean exist = false;
		for (int i = 0; i < mApplication.mBLFamilyManager.getFamilyList()
				.size(); i++) {
			BLFamilyInfo familyInfo = (BLFamilyInfo) mApplication.mBLFamilyManager
					.getFamilyList().get(i);
			if (familyInfo.getAdminId().equals(
					AppContents.getUserInfo().getUserId())) {
				if (familyInfo.getName().equals(name)) {
					exist = true;
					break;
				}
			}
		}
		return exist;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == EDIT_FAMILY_NAME && resultCode == RESULT_OK) {
			String postCode = intent.getStringExtra("INTENT_ID");
			String address = intent.getStringExtra("INTENT_ADDRESS");
			if (mBlFamilyInfo.getAddress() == null
					|| !address.equals(mBlFamilyInfo.getAddress())) {
				mAddressEdit = true;
			}
			mBlFamilyInfo.setPostcode(postCode);
			mBlFamilyInfo.setAddress(address);
			if (TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
				mFamilyAddressView
						.setText(R.string.str_settings_place_specify_location);
			} else {
				mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
			}
		}
		if (requestCode == EDIT_FAMILY_ICON && resultCode == RESULT_OK) {
			mIconPath = intent.getStringExtra("INTENT_PHONE");
			// The chosen image is decoded from the file and shown right away; the path is kept in
			// mIconPath.
			Bitmap mIconBmp = BLBitmapUtils
					.getBitmapFromFile(new File(mIconPath));
			mFamilyIconView.setImageBitmap(mIconBmp);
		}
		if (requestCode == EDIT_COUNTRY && resultCode == RESULT_OK) {
			// A picker result replaces any auto-matched value and always redraws the label.
			mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) intent
					.getParcelableExtra("INTENT_VALUE");
			refreshCountryView(true);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Label is the country, plus a space and the province when one exists. For example, country
	 * "A" with province "B" gives "A B". With no info or refresh false the label is left as is.
	 */
	private void refreshCountryView(boolean refresh) {
		if (mMatchCountryProvinceInfo != null && refresh) {
			mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo()
					.getCountry());
			if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
				mCountryView.append(" ");
				mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo()
						.getProvince());
			}
		}
	}

	private class CreateDefaultFamilyTask extends AsyncTask<String, Void, String> {
		
		BLProgressDialog
		progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(FamilyCreateNameActivity.this);
			// Not cancelable, so the dialog cannot be dismissed while creation is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... param) {
			// The returned id is the only success signal; null means creation failed.
			return mApplication.mBLFamilyManager.createDefaultFamilyInfo(
					getHelper(), param[0]);
		}

		@Override
		protected void onPostExecute(String familyId) {
			super.onPostExecute(familyId);
			progressDialog.dismiss();
			// On null the dialog closes and the user stays on this screen with the typed name.
			if (familyId != null) {
				toHomePageActivity(familyId);
			}
		}

	}
	
	private void toHomePageActivity(String familyId) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_FAMILY_ID",
				familyId);
		// Page id 1 is passed with the family id to choose the home page's starting page.
		intent.putExtra("INTENT_PAGE_ID", 1);
		intent.setClass(this, HomePageActivity.class);
		startActivity(intent);
		back();
	}
}
