/*
 * Shows the title and changelog of one firmware version passed in the intent and lets the user
 * push that version to the device. The button checks the device state, asks for confirmation, then
 * runs ForceUpdateTask, which starts the update, polls the device until it reports at least the
 * chosen version or ten polls pass, and reports the outcome with a toast.
 */
package cn.com.fennetec.smartplus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.http.data.FwVersionInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class DevFirmwareVersionInfoActivity extends TitleActivity {
    private String mDid;
    private FwVersionInfo mVersionInfo;
    private TextView mUpdateTitle;
    private TextView mUpdateContent;
    private Button mUpdateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.firmaware_version_info_layout );
        setTitle(R.string.str_common_software_upgrade);
        setBackWhiteVisible();

        mDid = getIntent().getStringExtra( "INTENT_ID" );
        // Deserialized from the extra written by the version list screen; it is used without a
        // null check in initView and on every click.
        mVersionInfo = (FwVersionInfo)getIntent().getSerializableExtra( "INTENT_OBJECT" );
        findView();
        setListener();
        initView();
    }

    private void findView(){
        mUpdateTitle = (TextView) findViewById( R.id.update_title );
        mUpdateContent = (TextView) findViewById( R.id.update_content );
        mUpdateButton = (Button) findViewById( R.id.btn_force_update );
    }

    private void setListener(){
        mUpdateButton.setOnClickListener( new OnSingleClickListener(){
            @Override
            public void doOnClick(View v){
                forceUpdate( mVersionInfo.getUrl() );
            }
        } );
    }

    private void initView(){
        mUpdateTitle.setText( getString(R.string.str_devices_version_upgrade, mVersionInfo.getVersion() ) );
        // The changelog holds one text per language; Chinese locales get the cn text and all
        // others the en text.
        if( BLCommonUtils.isZh( DevFirmwareVersionInfoActivity.this ) ){
            mUpdateContent.setText( mVersionInfo.getChangelog().getCn() );
        }else{
            mUpdateContent.setText( mVersionInfo.getChangelog().getEn() );
        }
    }

    /**
     * When the state is not 1, no dialog appears and a toast asks the user to use the local
     * network instead.
     */
    private void forceUpdate( final String url ){
        // state 1: device is reachable on the local network
        if( BLLet.Controller.queryDeviceState( mDid ) == 1){
            BLAlert.showDilog( DevFirmwareVersionInfoActivity.this, R.string.str_common_hint,
                    R.string.str_devices_firmware_upgrade_failed,
                    R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();

                            new ForceUpdateTask().execute( url );
                        }
                    } );
        }else{
            BLCommonUtils.toastShow( DevFirmwareVersionInfoActivity.this,
                    R.string.str_devices_firmware_upgrade_local_area_network);
        }
    }

    class ForceUpdateTask extends AsyncTask<String,Void, BLBaseResult> {
        BLProgressDialog myProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog( DevFirmwareVersionInfoActivity.this, null );
            myProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            String url = params[0];
            // The update request must succeed before any polling starts; a failed non-null result
            // skips the loop and its status is shown as an error message.
            BLBaseResult baseResult = BLLet.Controller.updateFirmware( mDid, url );
            if( baseResult!= null && baseResult.succeed() ){
                // Polls at most ten times, five seconds apart, so about fifty seconds in all; for
                // a target "10012", reports "10011", "10011", "10012" end the loop at the third
                // poll with that success result.
                for( int i = 0; i < 10; i++ ){
                    try{
                        Thread.sleep( 5000 );
                    }catch( InterruptedException e ){
                        e.printStackTrace();
                    }
                    baseResult = BLLet.Controller.queryFirmwareVersion( mDid );
                    if( baseResult != null && baseResult.succeed() && Integer.parseInt((( BLFirmwareVersionResult) baseResult).getVersion() ) >=
                            Integer.parseInt( mVersionInfo.getVersion() ) ){
                        break;
                    }else{
                        // Clearing the result on each miss makes ten misses end with null, which
                        // onPostExecute reports as a network error rather than success.
                        baseResult = null;
                    }
                }
            }
            return baseResult;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            myProgressDialog.dismiss();
            if( result != null ){
                if( result.succeed() ){
                    BLCommonUtils.toastShow( DevFirmwareVersionInfoActivity.this, R.string.str_common_upgrade_succeed );
                }else{
                    BLCommonUtils.toastShow( DevFirmwareVersionInfoActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage( DevFirmwareVersionInfoActivity.this, result.getStatus() ) );
                }
            }else{
                BLCommonUtils.toastShow( DevFirmwareVersionInfoActivity.this, R.string.str_err_network );
            }
        }
    }

}
