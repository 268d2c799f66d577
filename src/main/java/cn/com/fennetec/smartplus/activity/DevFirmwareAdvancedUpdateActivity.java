/*
 * Forces a device firmware update from a user-supplied URL to a .bin file. The URL can be typed or
 * filled in by scanning a code with CaptureCommActivity (request code 5). The update button
 * continues only when queryDeviceState returns 1, and asks for confirmation first. forceUpdate
 * then validates the URL and runs ForceUpdateTask. The task resolves the host to an IP address,
 * starts the update, and polls the firmware version until it differs from the version passed in
 * the intent.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.product.CaptureCommActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class DevFirmwareAdvancedUpdateActivity extends TitleActivity {

	private EditText  mUrlEditText;
	private Button    mForceUpdateButton;
	private String    mDid;
	/**
	 * The firmware version at launch, taken from INTENT_VALUE. The polling loop compares it as an
	 * integer with the version the device reports.
	 */
	private String    mFwVerion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_high_update_layout);
		setTitle(R.string.pro_setting);
		setBackWhiteVisible();
		
		mDid      = getIntent().getStringExtra("INTENT_ID");
		mFwVerion = getIntent().getStringExtra("INTENT_VALUE");
		
		findView();
		setListener();
	};
	
	private void findView(){
		mUrlEditText      = (EditText) findViewById(R.id.force_update_url);
		mForceUpdateButton= (Button) findViewById(R.id.btn_force_update);	
	}
	
	private void setListener(){
		setRightWhitTextBtnOnClickListener(getString(R.string.str_settings_sweep_code), new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_HINT", R.string.str_common_align_sweeping_code);
				intent.putExtra("INTENT_NAME", R.string.str_common_sweep_code);
				intent.setClass(DevFirmwareAdvancedUpdateActivity.this, CaptureCommActivity.class);
				// Request code 5 is matched in onActivityResult to copy the scanned text into the
				// URL field.
				startActivityForResult(intent, 5);
			}
		});
		
		mForceUpdateButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// State 1 leads to the confirmation dialog; any other state only shows the
				// local-network toast.
				if(BLLet.Controller.queryDeviceState(mDid) == 1){
					BLAlert.showDilog(DevFirmwareAdvancedUpdateActivity.this, R.string.str_common_hint, R.string.str_devices_firmware_upgrade_failed, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener(){

						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							forceUpdate();
						}
						
					});
				}else{
					BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, R.string.str_devices_firmware_upgrade_local_area_network);
				}
			
			}
		});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 5 fills the field, using the INTENT_CODE extra.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			mUrlEditText.setText(data.getStringExtra("INTENT_CODE"));
		}
	}
	
	private void forceUpdate(){
		String url = mUrlEditText.getText().toString();
		
		if(TextUtils.isEmpty(url)){
			BLCommonUtils.toastShow(this, R.string.url);
		}else if(!BLCommonUtils.isUrl(url)){
			BLCommonUtils.toastShow(this, R.string.err_url);
		}else if(!url.endsWith(".bin")){
			BLCommonUtils.toastShow(this, R.string.err_url);
		}else{
			new ForceUpdateTask().execute(url);
		}
	}
	
	private class ForceUpdateTask extends AsyncTask<String, Void, BLBaseResult>{
		
		BLProgressDialog myProgressDialog ;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(DevFirmwareAdvancedUpdateActivity.this, null);
			myProgressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(String... params) {
			String url  = params[0];
			// Replaces every occurrence of the host text with the resolved address. If resolution
			// returns empty, the URL is used unchanged.
			String host = BLCommonUtils.urlHost(url);
			String ipaddress = BLCommonUtils.hostInetAddress(host);
			if(!TextUtils.isEmpty(ipaddress)){
				url = url.replace(host, ipaddress);
			}
		
			// If the update call itself fails, its result is returned directly, and onPostExecute
			// shows the message for its status code.
			BLBaseResult baseResult = BLLet.Controller.updateFirmware(mDid, url);
			
			if(baseResult != null && baseResult.succeed()){
			
				// Polls up to 10 times, 3000 ms apart, which is about 30 seconds. If the version
				// was "30" and the device reports "31", that result is returned as success. An
				// iteration without a change sets baseResult to null, so ten such iterations end
				// in the network-error toast.
				for(int i = 0 ; i < 10 ; i++){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					BLFirmwareVersionResult result = BLLet.Controller.queryFirmwareVersion(mDid);
					if(result != null && result.succeed()){
						if(result.getVersion() != null && Integer.parseInt(result.getVersion()) != Integer.parseInt(mFwVerion)){
							baseResult = result;
							break;
						}
					}
					baseResult = null;
				}
			}
		
			return baseResult;
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result) {
			myProgressDialog.dismiss();
			// A null result shows the network error. A non-null result shows either success or the
			// message mapped from its status.
			if(result != null){
				if(result.succeed()){
					BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, R.string.str_common_upgrade_succeed);
				}else{
					BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, BLNetworkErrorMsgUtils.codeMessage(DevFirmwareAdvancedUpdateActivity.this, result.getStatus()));
				}
			}else{
				BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, R.string.str_err_network);
			}
		}
		
	}
	
}
