/*
 * Shows a device's current firmware version and a list of available versions, and lets the user
 * open one of them or an advanced update screen. onCreate reads the device id from the intent,
 * looks the device up in the device manager cache, wires views and listeners, then starts
 * QueryDevFwVersionTask. That task queries off the UI thread and, on success, stores the version
 * in mFwVersion and copies its own list into mVersionList, which VersionAdapter reads. A device
 * with a non-empty pdid is queried through that pdid as a sub-device and gets only its version,
 * never a version list.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.FwVersionInfo;
import cn.com.fennetec.smartplus.mvp.model.BLFwVersionModule;
import cn.com.fennetec.smartplus.mvp.presenter.BLFwVersionParser;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Device update class
 */
public class DevFirmwareVersionActivity extends TitleActivity {
    private String mDid;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Stays null until a query succeeds, so the advanced-settings click does nothing before then.
     */
    private String mFwVersion;
    private TextView mFwVersionView;
    private ListView mVersionListView;
    /**
     * Shared with VersionAdapter and only replaced on the UI thread in onPostExecute, after which
     * the adapter is notified.
     */
    private ArrayList<FwVersionInfo> mVersionList = new ArrayList<FwVersionInfo>();
    private VersionAdapter mVersionAdapter;
    private BLFwVersionModule mBLFwVersionParser;
    private LinearLayout mServerVersionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_firmware_version_layout);
        setBackWhiteVisible();

        mDid = getIntent().getStringExtra( "INTENT_ID" );
        // mDeviceInfo is dereferenced in initView, setListener and the task without a null check,
        // so the id passed in must already be in the cache.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache( mDid );
        mBLFwVersionParser = new BLFwVersionParser();
        findView();
        setListener();
        // initView needs the views found by findView, so findView must run first; the task starts
        // last, once the adapter exists to be notified.
        initView();

        new QueryDevFwVersionTask().execute();
    }

    private void findView(){
        mFwVersionView = (TextView) findViewById( R.id.fw_version_view );
        mVersionListView = (ListView) findViewById( R.id.version_listview );
        mServerVersionLayout = (LinearLayout) findViewById( R.id.server_version_layout);
    }

    private void initView(){
        // An empty pdid marks a top-level device: it gets the software-upgrade title and the
        // server version list; a sub-device gets the firmware title and the list is hidden.
        setTitle( TextUtils.isEmpty( mDeviceInfo.getPdid() ) ? R.string.str_common_software_upgrade
                : R.string.firmware_version);
        mServerVersionLayout.setVisibility( TextUtils.isEmpty( mDeviceInfo.getPdid() )  ? View.VISIBLE : View.GONE );
        mVersionAdapter = new VersionAdapter();
        mVersionListView.setAdapter( mVersionAdapter );

    }

    private void setListener(){
        mVersionListView.setOnItemClickListener( new OnSingleItemClickListener(){
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id){
                Intent intent = new Intent();
                intent.setClass( DevFirmwareVersionActivity.this, DevFirmwareVersionInfoActivity.class );
                intent.putExtra( "INTENT_ID", mDid );
                // The selected version travels as a Serializable extra under "INTENT_OBJECT",
                // which DevFirmwareVersionInfoActivity reads back with the same key.
                intent.putExtra( "INTENT_OBJECT", (Serializable) mVersionList.get( position ) );
                startActivity( intent );
            }

        } );
        // The advanced update button is only added for devices whose pid is not a sub-device type.
        if(!BLDevSrvConstans.isSubDev(mDeviceInfo.getPid())) {
            setRightWhitTextBtnOnClickListener(getString(R.string.pro_setting), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (!TextUtils.isEmpty(mFwVersion)) {
                        Intent intent = new Intent();
                        intent.setClass(DevFirmwareVersionActivity.this, DevFirmwareAdvancedUpdateActivity.class);
                        intent.putExtra("INTENT_VALUE", mFwVersion);
                        intent.putExtra("INTENT_ID", mDid);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Binds each FwVersionInfo in mVersionList to a row showing its date and its version prefixed
     * with "v"; the row position doubles as the item id.
     */
    private class VersionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mVersionList.size();
        }

        @Override
        public FwVersionInfo getItem(int position) {
            return mVersionList.get( position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view and holder are built only when the list has none to
            // reuse, otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate( R.layout.firmware_version_list_item_layout, null );
                viewHolder.updateTime = (TextView) convertView.findViewById( R.id.update_time );
                viewHolder.version = (TextView) convertView.findViewById( R.id.version );
                convertView.setTag( viewHolder );
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.updateTime.setText( getItem(position).getDate() );
            viewHolder.version.setText("v" + getItem(position).getVersion() );
            return convertView;
        }

        class ViewHolder {
            TextView updateTime;
            TextView version;
        }
    }

    /**
     * Runs the version query on a worker thread behind a progress dialog and hands the result to
     * the UI thread.
     */
    private class QueryDevFwVersionTask extends AsyncTask<Void, Void, BLFirmwareVersionResult> {

        private BLProgressDialog myProgressDialog;
        /**
         * Built on the worker thread and only copied into mVersionList in onPostExecute; it stays
         * empty for sub-devices or a failed query.
         */
        private ArrayList<FwVersionInfo> versionList = new ArrayList<FwVersionInfo>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            myProgressDialog = BLProgressDialog.createDialog( DevFirmwareVersionActivity.this, null );
            myProgressDialog.show();
        }

        @Override
        protected BLFirmwareVersionResult doInBackground(Void... params) {
            // With pdid "G" and did "S", did becomes "G" and sDid "S", so the sub-device branch
            // runs; with an empty pdid, did is the device's own id and sDid is null.
            String did = TextUtils.isEmpty( mDeviceInfo.getPdid() ) ?
                    mDeviceInfo.getDid() : mDeviceInfo.getPdid();
            String sDid = TextUtils.isEmpty( mDeviceInfo.getPdid() ) ?
                    null : mDeviceInfo.getDid();
            BLFirmwareVersionResult result = null;
            if( TextUtils.isEmpty( sDid ) ){
                result = mBLFwVersionParser.queryFwVersion( did );
                // The cloud list is only fetched once the device reports its version, since that
                // version and the device type are what the cloud lookup takes.
                if( result != null && result.succeed() ) {
                    versionList = mBLFwVersionParser.queryCloudFwVersion( DevFirmwareVersionActivity.this,
                            result.getVersion(), mDeviceInfo.getDeviceType());
                }
            }else{
                result = BLLet.Controller.devSubDevVersion( did, sDid, null );
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLFirmwareVersionResult result) {
            super.onPostExecute(result);

            // Skips every UI update, including the dialog dismissal, when the activity is already
            // closing.
            if (isFinishing()) {
                return;
            }
            myProgressDialog.dismiss();
            // A null result shows a generic network error; a non-success result shows the message
            // mapped from its status code.
            if (result == null) {
                BLCommonUtils.toastShow( DevFirmwareVersionActivity.this, R.string.str_err_network);
            } else if (result != null && !result.succeed()) {
                BLCommonUtils.toastShow( DevFirmwareVersionActivity.this,
                        BLNetworkErrorMsgUtils.codeMessage(DevFirmwareVersionActivity.this, result.getStatus()));
            }else if( result != null && result.succeed() ){
                mFwVersion = result.getVersion();
                mFwVersionView.setText("v" + mFwVersion );
                mVersionList.clear();
                mVersionList.addAll( versionList );
                mVersionAdapter.notifyDataSetChanged();
            }
        }
    }
}
