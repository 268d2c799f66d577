/*
 * Lets the user pick a Wi-Fi network reported by a device and send that network's password to it.
 * A scan runs only while the phone is joined to a network whose SSID contains BROADLINK_SSID. In
 * that case QueryApListTask fetches the device's access-point list through the SDK and refills the
 * list behind WifiAdapter. Otherwise, after 600 ms, a dialog offers to open the system Wi-Fi
 * settings, and WifiBroadcastReceiver starts the scan again once the phone reaches that network.
 * Tapping a row stores the chosen BLAPInfo, asks for a password, saves it per SSID, and runs
 * ConfigAPTask, which closes the screen on success. mInConfiging marks when either task is
 * running.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLAlert.BLEditDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPConfigActivity extends TitleActivity{

      private ListView mListView;
      private WifiManager mWifiManager;
      private WifiAdapter mWifiAdapter;
      /**
       * Matched with contains rather than equals, so the quoted form that WifiInfo.getSSID
       * returns, or a longer name, still matches.
       */
      private final String BROADLINK_SSID = "BroadlinkProv";
      /**
       * The same instance is handed to WifiAdapter. QueryApListTask clears and refills it in
       * place, so reassigning this field would detach the adapter from later results.
       */
      private List<BLAPInfo> mConfigWifiList = new ArrayList<BLAPInfo>();
      /**
       * Keys are SSIDs and values are the last password entered for that SSID, used to prefill the
       * password prompt.
       */
      private SharedPreferences mWiFiHelperPreferences;
      /**
       * Set by a row tap and read later on a background thread by ConfigAPTask.doInBackground. It
       * must therefore be set before that task starts.
       */
      private BLAPInfo mWlanInfo;
      /**
       * Set in each task's onPreExecute and cleared in its onPostExecute, both on the UI thread.
       * The receiver checks it so a connectivity change during a task does not start another scan.
       */
      private boolean mInConfiging = false;
      private WifiBroadcastReceiver mWifiBroadcastReceiver;
  
      @Override
      protected void onCreate(Bundle savedInstanceState){
          super.onCreate(savedInstanceState);    
          setContentView(R.layout.listview_layout);
          setBackWhiteVisible();
          
          setTitle(R.string.str_devices_access_point_configure);
          
          mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          mWiFiHelperPreferences = getSharedPreferences("SHARED_PRE_WIFI_FILE", Context.MODE_PRIVATE);
          
          findView();
          setListener();
          
          mWifiAdapter = new WifiAdapter(mConfigWifiList);
          mListView.setAdapter(mWifiAdapter);
          // On first display this either loads the list or, if the phone is not on the
          // provisioning network, shows the hint dialog.
          scanConfigWifi();
      }
  
      private void findView() {
          mListView = (ListView)findViewById(R.id.listview);
      }
      
      private void setListener() {
          setRightButtonOnClickListener(R.string.str_common_refresh, Color.GREEN, new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                scanConfigWifi();
            }
          });
          
          mListView.setOnItemClickListener(new OnItemClickListener() {
  
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Goes through WifiAdapter.getItem, so the position indexes straight into
                // mConfigWifiList.
                mWlanInfo = (BLAPInfo) parent.getAdapter().getItem(position);
                showInputAlert();
            }
          });
      }  
      
      private void showInputAlert() {
          // The prefilled text is the saved password for this SSID, or null when none has been
          // stored yet.
          BLAlert.showEditDilog(this, getString(R.string.str_common_hint), getString(R.string.str_devices_configure_to,mWlanInfo.getSsid()), 
                  mWiFiHelperPreferences.getString(mWlanInfo.getSsid(), null), getString(R.string.str_devices_configure_wifi_password),
                  getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLEditDialogOnClickListener() {

                @Override
                public void onClinkCacel(String tetxStr) {

                }

                @Override
                public void onClink(String tetxStr) {
                    // The password is saved before the task starts, so it is remembered even when
                    // configuration then fails. commit writes synchronously.
                    Editor editor = mWiFiHelperPreferences.edit();
                    editor.putString(mWlanInfo.getSsid(), tetxStr);
                    editor.commit();
                    // The typed password reaches ConfigAPTask as params[0].
                    new ConfigAPTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,tetxStr);
                }
        });
    }
      
      public void registerBroadcastReceiver(){
          // The null check keeps repeated positive clicks on the hint dialog from registering the
          // receiver more than once.
          if (mWifiBroadcastReceiver == null) {
              mWifiBroadcastReceiver = new WifiBroadcastReceiver();
              IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
              registerReceiver(mWifiBroadcastReceiver, intentFilter);
          }
      }
      
	/**
	 * This no-argument method is separate from Context.unregisterReceiver(BroadcastReceiver),
	 * which it calls only when a receiver was registered.
	 */
	public void unregisterReceiver() {
		if (mWifiBroadcastReceiver != null) {
			unregisterReceiver(mWifiBroadcastReceiver);
		}
	}
      
      private void scanConfigWifi() {
          // Both conditions must hold for a scan. Otherwise the user is sent to join the
          // provisioning network first.
          if (BLCommonUtils.checkNetwork(this) && mWifiManager.getConnectionInfo().getSSID().contains(BROADLINK_SSID)) {
              BLLog.i(">>>>>>>>>>>>>>start_scan_aplist", "APScanResultListener");
              new QueryApListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);                                
          }else {
              // The dialog is posted after 600 ms. The isFinishing check stops it from appearing
              // over an activity that is already closing.
              new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (!DeviceAPConfigActivity.this.isFinishing()) {
                    BLAlert.showDilog(DeviceAPConfigActivity.this, R.string.str_common_hint, R.string.str_devices_configuration_method, R.string.str_common_sure, 
                            R.string.str_common_cancel, new BLDialogOnClickListener() {
                        
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // The receiver is registered before Wi-Fi settings open, so switching
                            // to the provisioning network there triggers a scan when the user
                            // returns.
                            registerBroadcastReceiver();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

				});
			}
		}
	}, 600);
}

}
      
      @Override
      protected void onDestroy() {
          super.onDestroy();
          // Removes the receiver if the settings dialog registered one.
          unregisterReceiver();
      }
      

      private class WifiAdapter extends BaseAdapter {

          private List<BLAPInfo> wifiList;
          /**
           * These codes are compared with BLAPInfo.getType(). Any value not listed here, as well
           * as 0, is shown as "NONE".
           */
          final private int NONE = 0;
          final private int WEP = 1;
          final private int WPA = 2;
          final private int WPA2 = 3;
          final private int WPA_WPA2 = 4;
  
          public WifiAdapter(List<BLAPInfo> list) {
              wifiList = list;
          }
  
          @Override
          public int getCount() {
              return wifiList.size();
          }
  
          @Override
          public BLAPInfo getItem(int position) {
              return wifiList.get(position);
          }
  
          @Override
          public long getItemId(int position) {
              return position;
          }
  
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
              ViewHolder viewHolder;
              // Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups
              // happen only when a row is first inflated.
              if (convertView == null) {
                  viewHolder = new ViewHolder();
                  convertView = getLayoutInflater().inflate(R.layout.wifi_item_layout, null);
                  viewHolder.wifiName = (TextView) convertView.findViewById(R.id.wifi_name);
                  viewHolder.wifiSecurityType = (TextView) convertView.findViewById(R.id.wifi_cecurity_type);
                  viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                  convertView.setTag(viewHolder);
              } else {
                  viewHolder = (ViewHolder) convertView.getTag();
              }
              
              viewHolder.wifiName.setText(wifiList.get(position).getSsid());
              viewHolder.wifiSecurityType.setText(getString(R.string.str_devices_encryption,getSecurityName(wifiList.get(position).getType())));
              // The code treats getRssi as a positive magnitude and negates it into dBm, then maps
              // it onto 3 levels (0–2). For example, 40 becomes -40 dBm. That is at or above the
              // platform's strong-signal bound, so it gives level 2 and connect_ap_3.
              viewHolder.icon.setBackgroundResource(getWifiSignalLevelIcon(WifiManager.calculateSignalLevel(-wifiList.get(position).getRssi(), 3)));
              return convertView;
          }
  
          class ViewHolder {
              TextView wifiName;
              TextView wifiSecurityType;
              ImageView icon;
          }
          
          public String getSecurityName(int security){
              
              // For example, type 4 gives "WPA/WPA2" and type 7 falls through every test to
              // "NONE".
              return (security == WEP ? "WEP" : 
                      (security == WPA_WPA2 ? "WPA/WPA2" : 
                          (security == WPA ? "WPA" :
                              (security == WPA2 ? "WPA2" : "NONE"))));
          }
          
          private int getWifiSignalLevelIcon (int level) {
              // Level 2 gives connect_ap_3, level 1 gives connect_ap_2, and anything else gives
              // connect_ap_1.
              return (level == 2 ? R.drawable.connect_ap_3 : (level == 1 ? R.drawable.connect_ap_2 : R.drawable.connect_ap_1));
          }
      }
      
      
    /**
     * Fetches the device's access-point list off the UI thread while a progress dialog blocks the
     * screen.
     */
    class QueryApListTask extends AsyncTask<Void, Void, BLGetAPListResult>{
        private BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInConfiging = true;
            progressDialog = BLProgressDialog.createDialog(DeviceAPConfigActivity.this, null);
            progressDialog.show();
        }
  
        @Override
        protected BLGetAPListResult doInBackground(Void... params) {
            // The result comes straight from the SDK call with the argument 8000. Handling of a
            // null result is left to onPostExecute.
            return BLLet.Controller.deviceAPList(8000);
        }
          
        @Override
        protected void onPostExecute(BLGetAPListResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null result, a failure or a null list, the rows already shown are kept and no
            // message appears.
            if (result != null && result.succeed() && result.getList() != null) {
                mConfigWifiList.clear();
                mConfigWifiList.addAll(result.getList());
                mWifiAdapter.notifyDataSetChanged();
            }
            // Cleared after the list update, so the receiver can scan again on the next
            // connectivity change.
            mInConfiging = false;
        }

    }
    
      
	/**
	 * Fires on every connectivity broadcast after registration, not only when Wi-Fi changes.
	 */
	class WifiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			BLLog.i("--------------mInConfiging--------------", mInConfiging + "");
			BLLog.i("--------------LinkSSID------------------", mWifiManager.getConnectionInfo().getSSID() + "");
			
			// A rescan starts only when no task is running, Wi-Fi is connected, and the current
			// SSID contains BROADLINK_SSID.
			if (!mInConfiging && wifiNetInfo.isConnected() && mWifiManager.getConnectionInfo() != null
					&& mWifiManager.getConnectionInfo().getSSID().contains(BROADLINK_SSID)) {
				scanConfigWifi();
			}
		}

	}    
    
    /**
     * Sends the chosen network's SSID, the typed password and the row's security type to the
     * device.
     */
    private class ConfigAPTask extends AsyncTask<String, Void, BLBaseResult>{
        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInConfiging = true;
            progressDialog = BLProgressDialog.createDialog(DeviceAPConfigActivity.this,null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // mWlanInfo is read at run time. A new row tap before this line runs would change
            // which network is sent.
            return BLLet.Controller.deviceAPConfig(mWlanInfo.getSsid(),params[0],mWlanInfo.getType(),null);
        }
        
        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            mInConfiging = false;
            progressDialog.dismiss();
            // Only success gives feedback: a toast, then back() leaves the screen. On failure the
            // dialog closes and the list stays, so the user can try again.
            if (result != null && result.succeed()) {
                BLCommonUtils.toastShow(DeviceAPConfigActivity.this, R.string.str_devices_configure_successfully);
                back();
            }
        }
    }
      
  
  }
