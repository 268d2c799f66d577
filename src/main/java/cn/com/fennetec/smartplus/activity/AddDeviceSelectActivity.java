/*
 * Lists the devices that support one product and opens a follow-up screen for the chosen device.
 * The caller supplies three extras: the product info ("INTENT_OBJECT"), the device list
 * ("INTENT_ARRAY") and the fully qualified class name of the next activity ("INTENT_ACTION").
 * Tapping row n starts that class with the n-th device and the same product info, so the adapter
 * must list the devices in the same order as mSupportDevList.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.adapter.DevModuleAdapter;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.io.Serializable;
import java.util.List;

public class AddDeviceSelectActivity extends TitleActivity {
	
	private TextView mHintTextView;
	private ListView mDeviceListView;
	
	private ProductInfoResult.ProductDninfo mProductinfo;
	private List<BLDeviceInfo> mSupportDevList;
	/**
	 * A class name as a string, resolved at click time with setClassName. It must name an activity
	 * in this package's manifest.
	 */
	private String mToClass;

	private DevModuleAdapter mDevModuleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_config_dev_list_layout);
		setTitle(R.string.str_main_device_list);
		setBackWhiteVisible();
		
		mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_OBJECT");
		// An unchecked cast: the caller must put a Serializable List of BLDeviceInfo under this
		// key.
		mSupportDevList = (List<BLDeviceInfo>)getIntent().getSerializableExtra("INTENT_ARRAY");
		mToClass = getIntent().getStringExtra("INTENT_ACTION");
		
		findView();
		setListener();
		initView();
	}

	private void findView(){
		mHintTextView = (TextView)findViewById(R.id.hint_textview);
		mDeviceListView = (ListView)findViewById(R.id.dev_listView);
	}
	
	private void setListener(){
		mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClassName(AddDeviceSelectActivity.this, mToClass);
				// Position indexes mSupportDevList directly, which relies on DevModuleAdapter
				// showing that same list in order.
				intent.putExtra("INTENT_DEVICE", (Serializable)mSupportDevList.get(position));
				intent.putExtra("INTENT_OBJECT", mProductinfo);
				startActivity(intent);
			}
		});
	}
	
	private void initView(){
		
		// mProductinfo must be non-null here, because its name fills the header hint.
		mHintTextView.setText(getString(R.string.str_select_device_format, mProductinfo.getName()));
		
		mDevModuleAdapter = new DevModuleAdapter(this, getHelper(), mSupportDevList);
		mDeviceListView.setAdapter(mDevModuleAdapter);
	}

}
