/*
 * Builds one infrared air-conditioner code for a scene. On create, init reads the module's
 * relation record and asks BLCloudAcPrensenter for the cloud AC product. When the product arrives,
 * initAcView fills the choice arrays from it and initView draws the labels. The power, mode,
 * temperature and wind dialogs each write into the shared mBLIrdaConState and call initView again.
 * Save encodes that state to IR bytes, hex-encodes them, composes a readable action name and
 * passes both to DevCmdsTransferStationActivity. That activity forwards them to the component
 * named by INTENT_ACTION.
 */
package cn.com.fennetec.smartplus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class SceneRmAcSetActivity extends TitleActivity {

	private BLModuleInfo mModuleInfo;
	private String mComponentName;
	private LinearLayout mPowerLayout;
	private TextView mModeView,mTempView,mWindView,mPowerView;
	private BLCloudAcPrensenter mBLCloudAcPrensenter;
	private ModuleRelationInfo mModuleRelationInfo;
	private BLIrdaConProduct mBLIrdaConProduct;
	/**
	 * Created in init, changed by the dialogs, and read by initView and saveAcCode.
	 */
	private BLIrdaConState mBLIrdaConState;//空调状态

	/**
	 * True only after a loaded product reports a nonzero mode, status, wind-direction or
	 * wind-speed count. It gates the mode, temperature and wind rows.
	 */
	private boolean mHasTemAc;
	private LinearLayout mOtherLayout;
	/**
	 * Built in initAcView. Dialog positions line up with product.mode, the temperature range and
	 * the sorted product.windspeed, so a clicked position maps straight back to a product value.
	 */
	private String[] mModeStrs,mTempStrs,mWindStrs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_rm_ac_set_layout);
		setBackWhiteVisible();
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		// The target component is passed on unchanged through the transfer activity.
		mComponentName = getIntent().getStringExtra("INTENT_ACTION");
		findView();
		setListener();
		// init must run before initView, because initView reads mBLIrdaConState, which init
		// creates.
		init();
		initView();
	}

	private void findView() {
		mOtherLayout = (LinearLayout) findViewById(R.id.other_layout);
		mPowerLayout = (LinearLayout) findViewById(R.id.btn_power);
		mPowerView = (TextView) findViewById(R.id.power_view);
		mModeView = (TextView) findViewById(R.id.btn_mode);
		mTempView = (TextView) findViewById(R.id.btn_temp);
		mWindView = (TextView) findViewById(R.id.btn_wind);
	}

	private void setListener() {

		mPowerLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showPowerSelectAlert();
			}
		});
		mModeView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showModuleSelectAlert();
			}
		});
		mTempView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showTempSelectAlert();
			}
		});
		mWindView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				showWindSelectAlert();
			}
		});
		setRightButtonOnClickListener(R.string.str_common_save,
				getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
					@Override
					public void doOnClick(View v) {
						saveAcCode();
					}
				});
	}

	private void saveAcCode() {
		//生成空调红外码
		byte[] acIrCode = mBLCloudAcPrensenter.getAcIrCode(0, mBLIrdaConState);

		if(acIrCode != null){

			BLRmButtonCodeInfo button = new BLRmButtonCodeInfo();
			button.setCode(BLCommonUtils.bytesToHexString(acIrCode));
			ArrayList<BLRmButtonCodeInfo> codes = new ArrayList<>();
			codes.add(button);

			String name ;
			// When on, the name joins these parts with "、": the open label, then mode text plus
			// mode label, then the temperature label with the formatted degrees, then the wind
			// label plus wind text. When off, the name is just the close label.
			if (mBLIrdaConState.status == 1){
				StringBuffer buffer = new StringBuffer();
				buffer.append(getString(R.string.str_scene_batch_switch_open)).append("、");
				buffer.append(mModeView.getText().toString()).append(getString(R.string.str_devices_mode)).append("、");
				buffer.append(getString(R.string.str_devices_temperature));
				buffer.append(getString(R.string.str_devices_celsius_zh ,mBLIrdaConState.temperature)).append("、");
				buffer.append(getString(R.string.str_devices_wind_velocity)).append(mWindView.getText().toString());
				name = buffer.toString();
			}else{
				name = getString(R.string.str_scene_batch_switch_close);
			}
			Intent intent = new Intent();
			intent.putExtra("INTENT_ACTION", mComponentName);
			intent.setClass(SceneRmAcSetActivity.this, DevCmdsTransferStationActivity.class);
			intent.putExtra("INTENT_NAME",name);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ARRAY", codes);
			// This activity is not finished here; CLEAR_TOP clears it only if the target sits
			// below it in the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private void showPowerSelectAlert() {

		String[] items = {getString(R.string.str_scene_batch_switch_open),getString(R.string.str_scene_batch_switch_close)};

		BLListAlert.showAlert(SceneRmAcSetActivity.this, null, items, new BLListAlert.OnItemClickLister() {

			@Override
			public void onClick(int whichButton) {

				if (mBLIrdaConProduct == null){
					return;
				}

				// Item 0 is "open" and maps to status 1; item 1 maps to status 0.
				mBLIrdaConState.status = whichButton == 0 ? 1 : 0;
				initView();
			}
			
		});
	}

	private void showModuleSelectAlert() {

		BLListAlert.showAlert(SceneRmAcSetActivity.this, null, mModeStrs, new BLListAlert.OnItemClickLister() {

			@Override
			public void onClick(int whichButton) {

				if (mBLIrdaConProduct == null){
					return;
				}

				// The list position is translated through product.mode, so the state holds the
				// product's mode code, not the list index.
				mBLIrdaConState.mode = mBLIrdaConProduct.mode[whichButton];
				initView();
			}

		});
	}

	private void showTempSelectAlert() {

		// The wheel starts at temperature minus min. With min 16 and temperature 24 it starts at
		// position 8, and picking position 8 stores 16 + 8 = 24.
		BLWheelViewAlert.showAlert(SceneRmAcSetActivity.this, mTempStrs,
				mBLIrdaConState.temperature - mBLIrdaConProduct.min_temperature, new BLListAlert.OnItemClickLister() {

			@Override
			public void onClick(int whichButton) {

				if (mBLIrdaConProduct == null){
					return;
				}

				mBLIrdaConState.temperature = mBLIrdaConProduct.min_temperature + whichButton;
				initView();
			}

		});
	}

	private void showWindSelectAlert() {

		BLListAlert.showAlert(SceneRmAcSetActivity.this, null, mWindStrs, new BLListAlert.OnItemClickLister() {

			@Override
			public void onClick(int whichButton) {

				if (mBLIrdaConProduct == null){
					return;
				}

				// product.windspeed was sorted in initAcView, so its order matches mWindStrs.
				mBLIrdaConState.wind_speed = mBLIrdaConProduct.windspeed[whichButton];
				initView();
			}

		});
	}

	private void initView() {
		setTitle(mModuleInfo.getName());

		// The extra rows show only when the AC is on and the product supports them.
		if (mBLIrdaConState.status == 1 && mHasTemAc ){
			mOtherLayout.setVisibility(View.VISIBLE);
		}else{
			mOtherLayout.setVisibility(View.GONE);
		}
		mPowerView.setText(mBLIrdaConState.status == 1 ?
				R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);

		if(mHasTemAc){
			// A mode code outside 0–4, or a wind code outside 0–3, leaves the previous label text
			// in place.
			switch (mBLIrdaConState.mode){

				case 0:
					mModeView.setText(getString(R.string.str_devices_mode_auto));
					break;
				case 1:
					mModeView.setText(getString(R.string.str_devices_mode_refrigeration));
					break;
				case 2:
					mModeView.setText(getString(R.string.str_devices_mode_dehumidification));
					break;
				case 3:
					mModeView.setText(getString(R.string.str_devices_mode_ventilation));
					break;
				case 4:
					mModeView.setText(getString(R.string.str_devices_mode_heating));
					break;
			}

			switch (mBLIrdaConState.wind_speed){

				case 0:
					mWindView.setText(getString(R.string.str_devices_mode_auto));
					break;
				case 1:
					mWindView.setText(getString(R.string.str_common_low));
					break;
				case 2:
					mWindView.setText(getString(R.string.str_common_middle));
					break;
				case 3:
					mWindView.setText(getString(R.string.str_common_high));
					break;
			}

			mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
		}
	}

	private void init(){

		mBLIrdaConState = new BLIrdaConState();

		try {
			ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
			// The relation record is keyed by the module id, and its code URL selects the cloud AC
			// data to load.
			mModuleRelationInfo = dao.queryForId(mModuleInfo.getModuleId());
			// A missing relation record leaves the product unloaded.
			if (mModuleRelationInfo == null) {
				return;
			}
			mBLCloudAcPrensenter = BLCloudAcPrensenter.init(this,mModuleRelationInfo.getCodeUrl());

			mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
				@Override
				public void complete(BLIrdaConProduct product) {

					// A null product or a finishing activity makes the callback do nothing, so the
					// state keeps its defaults.
					if (product == null || isFinishing()){
						return;
					}
					mBLIrdaConProduct = product;
					initAcView();
					initView();
				}
			});

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void initAcView() {

		if(mBLIrdaConProduct != null){

			// A freshly loaded product defaults the state to on.
			mBLIrdaConState.status = 1;


			// When all four counts are zero, the device is treated as power-only. The mode,
			// temperature and wind arrays then stay unbuilt.
			if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0
					&& mBLIrdaConProduct.windirect_count == 0 && mBLIrdaConProduct.windspeed_count == 0){
				mHasTemAc = false;
				mOtherLayout.setVisibility(View.GONE);
				return;
			}
			// The starting temperature is the integer midpoint: min 16 and max 30 give 23.
			mBLIrdaConState.temperature = (mBLIrdaConProduct.max_temperature + mBLIrdaConProduct.min_temperature) / 2;
			mBLIrdaConState.mode = 0;
			mBLIrdaConState.wind_speed = 0;
			mHasTemAc = true;

			mOtherLayout.setVisibility(View.VISIBLE);
			// A mode code outside 0–4 leaves a null entry in the list.
			mModeStrs = new String[mBLIrdaConProduct.mode_count];
			for (int i = 0; i < mBLIrdaConProduct.mode_count; i++){

				switch (mBLIrdaConProduct.mode[i]){

					case 0:
						mModeStrs[i] = getString(R.string.str_devices_mode_auto);
						break;
					case 1:
						mModeStrs[i] = getString(R.string.str_devices_mode_refrigeration);
						break;
					case 2:
						mModeStrs[i] = getString(R.string.str_devices_mode_dehumidification);
						break;
					case 3:
						mModeStrs[i] = getString(R.string.str_devices_mode_ventilation);
						break;
					case 4:
						mModeStrs[i] = getString(R.string.str_devices_mode_heating);
						break;
				}
			}
			// There is one entry per whole degree, ends included: 16 to 30 gives 15 entries, at
			// index degree minus min.
			mTempStrs = new String[mBLIrdaConProduct.max_temperature
					- mBLIrdaConProduct.min_temperature + 1];
			for (int i = mBLIrdaConProduct.min_temperature; i <= mBLIrdaConProduct.max_temperature; i ++){

				mTempStrs[i - mBLIrdaConProduct.min_temperature] = i + getString(R.string.str_devices_celsius);
			}
			// Only the first windspeed_count entries are sorted ascending in place. For example,
			// [3,1,0] becomes [0,1,3], so lower codes are listed first.
			Arrays.sort(mBLIrdaConProduct.windspeed, 0, mBLIrdaConProduct.windspeed_count);//排序
			mWindStrs = new String[mBLIrdaConProduct.windspeed_count];
			for (int i = 0; i < mBLIrdaConProduct.windspeed_count;i++){

				switch (mBLIrdaConProduct.windspeed[i]){

					case 0:
						mWindStrs[i] = getString(R.string.str_devices_mode_auto);
						break;
					case 1:
						mWindStrs[i] = getString(R.string.str_common_low);
						break;
					case 2:
						mWindStrs[i] = getString(R.string.str_common_middle);
						break;
					case 3:
						mWindStrs[i] = getString(R.string.str_common_high);
						break;
				}
			}
		}
	}
}
