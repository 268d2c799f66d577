/*
 * Lets the user pick a province and a city for a set-top box and returns both to the caller.
 * Incoming extras seed the choice. When no province arrives, a default is read from the local
 * province table. Each button opens a list screen for a result (request codes 5 and 6), and
 * onActivityResult stores the pick and refreshes the button labels. Save returns both values, and
 * only when both are set.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.dao.ProvinceCityInfoDao;
import cn.com.fennetec.smartplus.db.data.ProvinceCityInfo;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.List;

public class RMStbAddressChooseActivity extends TitleActivity{

	private Button mProvinceBtn;
	private Button mCityBtn;
	
	private ProvinceInfo mProvinceInfo;
	private CityInfo mCityInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_stb_address_choose_layout);
		
		setTitle(R.string.str_common_area);
		setBackWhiteVisible();
		// Extras are read before initData, so the database default is used only when the caller
		// passed no province.
		mProvinceInfo = (ProvinceInfo)this.getIntent().getSerializableExtra("INTENT_CROP_X");
		mCityInfo = (CityInfo)this.getIntent().getSerializableExtra("INTENT_CROP_Y");
		// findView must run first, since setListener and initView both use the two buttons.
		findView();
		setListener();
		initData();
		initView();
	}
	
	
	private void findView(){
		mProvinceBtn = (Button)this.findViewById(R.id.btn_province);
		mCityBtn = (Button)this.findViewById(R.id.btn_city);
	}
	
	
	private void setListener(){
		mProvinceBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RMStbAddressChooseActivity.this, RMStbProvinceListActivity.class);
				startActivityForResult(intent, 5);
			}
		});
		
		mCityBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				// The city list gets the current province, which can still be null if the database
				// gave no default.
				intent.putExtra("INTENT_CROP_X", mProvinceInfo);
				intent.setClass(RMStbAddressChooseActivity.this, RMStbCityListActivity.class);
				startActivityForResult(intent, 6);
			}
		});
		
		this.setRightButtonOnClickListener(R.string.str_common_save, 
				this.getResources().getColor(R.color.bl_green_nor_color), 
				new OnSingleClickListener() {
					
					@Override
					public void doOnClick(View v) {
						if(checkMessage()){
							Intent intent = new Intent();
							intent.putExtra("INTENT_CROP_X", mProvinceInfo);
							intent.putExtra("INTENT_CROP_Y", mCityInfo);
							setResult(RESULT_OK, intent);
							back();
						}
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == RESULT_OK) {
			ProvinceInfo temp = (ProvinceInfo)data.getSerializableExtra("INTENT_ADDRESS");
			// A new province clears the city, since the old city belongs to the old province.
			// Picking the same id again keeps the city.
			if(mProvinceInfo == null || temp.getProvinceid() != mProvinceInfo.getProvinceid()){
				mProvinceInfo = temp;
				mCityInfo = null;
			}
			initView();
		}else if(requestCode == 6 && resultCode == RESULT_OK){
			CityInfo temp = (CityInfo)data.getSerializableExtra("INTENT_ADDRESS");
			mCityInfo = temp;
			initView();
		}
	}
	
	private boolean checkMessage(){
		// Both parts are required. Saving with only a province shows a toast and stays on this
		// screen.
		if(mProvinceInfo == null || mCityInfo == null){
			BLCommonUtils.toastShow(this, R.string.str_devices_set_top_box_choose_province_and_city);
			return false;
		}
		
		return true;
	}
	
	private void initData(){
		// Only the province gets a default: the first row of queryProvinceList("beijing"). The
		// city stays null, so save is refused until one is chosen. An empty result or a
		// SQLException leaves the province null.
		if(mProvinceInfo == null){
			try {
				ProvinceCityInfoDao dao = new ProvinceCityInfoDao(this.getHelper());
				List<ProvinceCityInfo> provinceCityInfos = dao.queryProvinceList("beijing");
				if (!provinceCityInfos.isEmpty()) {
					mProvinceInfo = new ProvinceInfo();
					mProvinceInfo.setProvince(provinceCityInfos.get(0).getName());
					mProvinceInfo.setProvinceid(provinceCityInfos.get(0).getMyId());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};
	}
	
	private void initView(){
		if (mProvinceInfo != null) {
			mProvinceBtn.setText(mProvinceInfo.getProvince());
		}else{
			// A null text clears a label left over from an earlier pick.
			mProvinceBtn.setText(null);
		}
		
		if (mCityInfo != null) {
			mCityBtn.setText(mCityInfo.getCity());
		}else{
			mCityBtn.setText(null);
		}
	}
}
