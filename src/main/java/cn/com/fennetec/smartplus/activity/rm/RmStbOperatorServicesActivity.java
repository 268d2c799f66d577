/*
 * Collects the set-top-box setup details before matching begins: the post code and located city
 * from the incoming intent, an optional brand chosen in RmStbOperatorActivity, and a service type.
 * The next button requires a brand, while the title's skip button continues without one. Both go
 * through toStbMatchAcivity, which attaches province, city and provider extras and opens
 * RMStbMatchReadyActivity.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.PostCodeLocateInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class RmStbOperatorServicesActivity extends TitleActivity {

	private LinearLayout mPostcodeBtn;
	private LinearLayout mSelectStbBrandBtn;
	private LinearLayout mSelectServiceBtn;

	private TextView mPostCodeView;
	private TextView mCityView;
	private TextView mStbBrandView;
	private TextView mStbSeviceView;
	private Button mNextBtn;

	private RmStbProviderInfo mSelectProviderInfo;
	/**
	 * These are the four service types offered in the selection dialog. The selected one defaults
	 * to "cable".
	 */
	private String[] mStbServices = new String[] { "cable", "ota", "digital", "satellite" };
	private String mSelectService = mStbServices[0];
	private String mPostCode;
	private PostCodeLocateInfo mLocateInfo;

	/**
	 * This request code marks results coming back from the brand picker.
	 */
	private final int SET_STB_BRAND = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_stb_operator_services_layout);
		setTitle(R.string.str_top_box_brand_service);
		setBackWhiteVisible();
		findView();
		setListener();
		getIntentValue(getIntent());
		refreshView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the post code and locate info, and refreshView then clears any
		// brand already chosen.
		getIntentValue(intent);
	}
	
	private void getIntentValue(Intent intent) {
		mPostCode = intent.getStringExtra("INTENT_ID");
		mLocateInfo = intent.getParcelableExtra("INTENT_OBJECT");
		refreshView();
	}

	private void findView() {
		mPostcodeBtn = findViewById(R.id.post_code_layout);
		mSelectStbBrandBtn = findViewById(R.id.select_stb_brand_layout);
		mSelectServiceBtn = findViewById(R.id.select_stb_service_layout);
		mNextBtn = findViewById(R.id.btn_next);

		mPostCodeView = findViewById(R.id.post_code_view);
		mCityView = findViewById(R.id.city_view);
		mStbBrandView = findViewById(R.id.stb_brand_view);
		mStbSeviceView = findViewById(R.id.stb_service_view);
	}

	private void setListener() {
		// Skip goes straight to matching, so mSelectProviderInfo may be null there.
		setRightWhitTextBtnOnClickListener(getString(R.string.str_boot_page_smart_skip), new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				toStbMatchAcivity();
			}
		});

		mSelectStbBrandBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// The brand picker opens only when locate info is present, because it queries
				// brands by city id.
				if (mLocateInfo != null) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_OBJECT", mLocateInfo);
					intent.setClass(RmStbOperatorServicesActivity.this, RmStbOperatorActivity.class);
					startActivityForResult(intent, SET_STB_BRAND);
				}
			}
		});

		mSelectServiceBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
			}
		});

		mSelectServiceBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// This listener opens the service-type dialog.
				showSelectStbServiceAlert();
			}
		});

		mNextBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Next is blocked with a toast until a brand has come back from the picker.
				if (mSelectProviderInfo == null) {
					BLCommonUtils.toastShow(RmStbOperatorServicesActivity.this, R.string.str_devices_choose_set_top_box_brand);
				} else {
					toStbMatchAcivity();
				}
			}
		});
	}

	private void showSelectStbServiceAlert() {
		BLListAlert.showAlert(RmStbOperatorServicesActivity.this, null, mStbServices, new BLListAlert.OnItemClickLister() {
			@Override
			public void onClick(int whichButton) {
				// whichButton indexes mStbServices; for example, 3 selects "satellite".
				mSelectService = mStbServices[whichButton];
				mStbSeviceView.setText(mSelectService);
			}
		});
	}

	// 更新页面
	private void refreshView() {
		mPostCodeView.setText(mPostCode);
		// This needs non-null locate info. The city line is the city name, a space, then the state
		// name.
		mCityView.setText(getString(R.string.str_format_city, mLocateInfo.getCityname() + " " + mLocateInfo.getStatename()));
		// Any earlier brand choice is dropped each time the view is refreshed.
		mSelectProviderInfo = null;
		mStbSeviceView.setText(mSelectService);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to SET_STB_BRAND is used, and a missing provider leaves the
		// current choice unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == SET_STB_BRAND) {
				RmStbProviderInfo stbProviderInfo = (RmStbProviderInfo) data.getSerializableExtra("INTENT_OBJECT");
				if (stbProviderInfo != null) {
					mSelectProviderInfo = stbProviderInfo;
					mStbBrandView.setText(mSelectProviderInfo.getProvider());
				}
			}
		}
	}
	
	private void toStbMatchAcivity() {
		// The activity's own intent is reused, so its existing extras are passed on along with the
		// ones added below.
		Intent intent = getIntent();
		if (mLocateInfo != null) {
			ProvinceInfo provinceInfo = new ProvinceInfo();
			provinceInfo.setProvinceid(mLocateInfo.getStateid());
			provinceInfo.setProvince(mLocateInfo.getStatename());
			CityInfo city = new CityInfo();
			city.setCity(mLocateInfo.getCityname());
			city.setCityid(mLocateInfo.getCityid());
			intent.putExtra("INTENT_CROP_X", provinceInfo);
			intent.putExtra("INTENT_CROP_Y", city);
		}
		if (mSelectProviderInfo != null) {
			// The post code and chosen service type are written onto the provider object before it
			// is passed on.
			mSelectProviderInfo.setPostcode(mPostCode);
			mSelectProviderInfo.setProvidertype(mSelectService);
			intent.putExtra("INTENT_PROVIDER", mSelectProviderInfo);
		}
		intent.setClass(this, RMStbMatchReadyActivity.class);
		startActivity(intent);
	}
}
