/*
 * Lets the user pick a curtain controller type for a module, makes sure the matching control
 * script is in the external cache, and then opens RMBlindConfigActivity. onCreate reads the room,
 * device and module from the Intent, attaches TypeAdapter to the list, and starts
 * GetCurtainBrandTask. That task finds a brand id by company name and chains GetFennetecTypeTask
 * to fill mCurtainTypeList. A tap either forwards at once when the script file is already cached,
 * or sets brandid and mSelectedRmCurtainTypeInfo and runs GetScriptUrlTask, which chains
 * DownLoadScriptTask to fetch, decrypt and save the script. The tap handler and the tasks share
 * brandid, deviceType, devicePid and the selected type info, so these must be set before each task
 * starts.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLConstants;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.data.BLHttpBaseResponse;
import cn.com.fennetec.smartplus.data.BLRmCurtainBaseHeadParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainBrandDevParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainBrandParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainBrandResult;
import cn.com.fennetec.smartplus.data.BLRmCurtainTypeInfo;
import cn.com.fennetec.smartplus.data.BLRmCurtainTypeResult;
import cn.com.fennetec.smartplus.data.BLRmCurtainUrlParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainUrlResult;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostStringParamAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RMBlindTypeListActivity extends TitleActivity {
    private Context mContext;
    /** 选择的房间 **/
    private BLRoomInfo mSelectRoom;
    /** 选择的设备 **/
    private BLDeviceInfo mDeviceInfo;
    /** 选择的模块信息 **/
    private BLModuleInfo mModuleInfo;
    private ListView mVistarTypeListView;
    private ListView mFennetecTypeListView;
    private TypeAdapter mTypeAdapter;
    /**
     * Replaced wholesale by each successful type query; the rows TypeAdapter draws come from its
     * own fixed string arrays, not from this list.
     */
    private List<BLRmCurtainTypeInfo> mCurtainTypeList = new ArrayList<>();
    /**
     * Created fresh on every tap; GetScriptUrlTask reads its version and version id on its
     * background thread, so it must be filled before that task is executed.
     */
    private BLRmCurtainTypeInfo mSelectedRmCurtainTypeInfo;
    /**
     * Matched case-insensitively against server brand names to choose brandid; onCreate falls back
     * to a default name when the setting is empty.
     */
    private String company;
    /**
     * Starts at 0 and is overwritten by the brand lookup, then again by the tap handler with a
     * fixed id when a script must be fetched; each request sends whatever value was written last.
     */
    private int brandid=0;
    /**
     * Stored under the module id in the "rmDeviceType" preferences on every path that reaches the
     * config screen.
     */
    private int deviceType; //列表中选中的位置
    /**
     * Sent as INTENT_PID; in three-row mode each position has its own pid while all positions
     * share one script file, and in two-row mode one pid serves both rows.
     */
    private String devicePid;        //根据选中的类型选择不同的脚本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rmblind_type_list);
        mContext = this;

        setTitle("窗帘类型");
        setBackWhiteVisible();
        //获取房间信息
        mSelectRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        //获取设备信息
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        //获取模块信息
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // findView must run before initView and setListener, since both use the list it binds.
        findView();
        initView();
        setListener();
        company = AppContents.getSettingInfo().getShowCompany();
        // With the fallback, the brand match in GetCurtainBrandTask always compares against a
        // non-empty name.
        if (company.isEmpty()){
            company = "Fennetec";
        }
        // Starts the chain brand lookup, then type list; each task shows its own progress dialog.
        new GetCurtainBrandTask().execute();
    }

    /**
     * Binds only the list used for types.
     */
    private void findView() {


        mFennetecTypeListView = (ListView) findViewById(R.id.rm_blind_type_list);
    }

    private void initView() {
        // Rows are built from string resources when the adapter is created, so mContext must
        // already be assigned, which onCreate does before calling initView.
        mTypeAdapter = new TypeAdapter();
        mFennetecTypeListView.setAdapter(mTypeAdapter);
        mTypeAdapter.notifyDataSetChanged();


    }


    private void setListener() {
        mFennetecTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A new object per tap keeps version values from an earlier tap from reaching a
                // later request.
                mSelectedRmCurtainTypeInfo = new BLRmCurtainTypeInfo();

                deviceType = position;
                // Two-row mode: one pid and one script file serve both rows, so position only
                // changes the stored deviceType.
                if (AppContents.getSettingInfo().isShowEnjoy()){
                    devicePid = "0000000000000000000000009a9c0000";
                    // Cache path is external cache dir + "/let/script/" + pid + ".script"; when
                    // the file exists, the network steps are skipped entirely.
                    File file = new File(mContext.getExternalCacheDir().getPath() + "/let/script/" + devicePid + ".script");
                    if (file.exists()) {
                        SharedPreferences sp = getSharedPreferences("rmDeviceType", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the value is saved before finish()
                        // closes this screen.
                        sp.edit().putInt(mModuleInfo.getModuleId(), deviceType).commit();
                        //跳转到配置页面
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_MODEL", mModuleInfo);
                        intent.putExtra("INTENT_ROOM", mSelectRoom);
                        intent.putExtra("INTENT_PID", devicePid);
                        intent.setClass(RMBlindTypeListActivity.this, RMBlindConfigActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // The fixed brand id and version pair must be set before GetScriptUrlTask
                        // starts, because it reads them when it builds its request.
                        brandid = 474;
                        mSelectedRmCurtainTypeInfo.setVersion("RECMAD Series");
                        mSelectedRmCurtainTypeInfo.setVersionid(2238);
                        new GetScriptUrlTask().execute();
                    }
                }else {

                    // In three-row mode the checked file name is fixed and shared by all
                    // positions; for example, position 1 checks the same file as position 0 but
                    // forwards a different pid.
                    File file = new File(mContext.getExternalCacheDir().getPath() + "/let/script/" + "000000000000000000000000859c0000" + ".script");
                    // Positions 0 to 2 match getCount of 3 in this mode; any other position would
                    // leave devicePid from an earlier tap.
                    if (position == 0) {
                        devicePid = "000000000000000000000000684f0000";
                    } else if (position == 1) {
                        devicePid = "0000000000000000000000006c4f0000";
                    } else if (position == 2) {
                        devicePid = "0000000000000000000000006d4f0000";
                    }

                    if (file.exists()) {
                        SharedPreferences sp = getSharedPreferences("rmDeviceType", Context.MODE_PRIVATE);
                        sp.edit().putInt(mModuleInfo.getModuleId(), deviceType).commit();
                        //跳转到配置页面
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_MODEL", mModuleInfo);
                        intent.putExtra("INTENT_ROOM", mSelectRoom);
                        intent.putExtra("INTENT_PID", devicePid);
                        intent.setClass(RMBlindTypeListActivity.this, RMBlindConfigActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // All three positions send the same version name and id, so the downloaded
                        // script is the same for every row; only deviceType and devicePid differ.
                        brandid = 422;
                        if (position == 0) {
                            mSelectedRmCurtainTypeInfo.setVersion("WSERQ");
                            mSelectedRmCurtainTypeInfo.setVersionid(2021);
                        } else if (position == 1) {
                            mSelectedRmCurtainTypeInfo.setVersion("WSERQ");
                            mSelectedRmCurtainTypeInfo.setVersionid(2021);
                        } else if (position == 2) {
                            mSelectedRmCurtainTypeInfo.setVersion("WSERQ");
                            mSelectedRmCurtainTypeInfo.setVersionid(2021);
                        }
                        new GetScriptUrlTask().execute();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                //获取设备信息
                BLDeviceInfo device = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
                if (device!=null){
                    mDeviceInfo = device;
                }
                setTitle(mDeviceInfo.getName());
            }
        }
    }
    /**
     * Posts device type id 4 with an empty head param to fetch the brand list; on success it
     * resolves brandid from company and starts the type query.
     */
    private class GetCurtainBrandTask extends AsyncTask<Void, Void, BLHttpBaseResponse<BLRmCurtainBrandResult>> {
        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(RMBlindTypeListActivity.this);
            myProgressDialog.show();
        }

        @Override
        protected BLHttpBaseResponse<BLRmCurtainBrandResult> doInBackground(Void... params) {

            BLHttpPostStringParamAccessor httpPostStringParamAccessor = new BLHttpPostStringParamAccessor(RMBlindTypeListActivity.this);

            BLRmCurtainBaseHeadParam headParam = new BLRmCurtainBaseHeadParam();
            BLRmCurtainBrandParam param = new BLRmCurtainBrandParam();
            param.setDevtypeid(4);

            BLHttpBaseResponse<BLRmCurtainBrandResult> result = httpPostStringParamAccessor.executeGeneral(BLApiUrls.Wister.GET_RM_CURTAIN_BRAND(), headParam, param, BLRmCurtainBrandResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(BLHttpBaseResponse<BLRmCurtainBrandResult> result) {
            super.onPostExecute(result);
            Log.e("shmshmshm","result  ="+ JSON.toJSONString(result));
            // Dismissed before any checks, so the dialog closes on every outcome.
            myProgressDialog.dismiss();
            // A null result means the request failed and shows a network toast; a nonzero error or
            // missing body ends with no message.
            if (result == null) {
                Toast.makeText(RMBlindTypeListActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
                return;
            }else {
                if (result.getError() == 0) {
                    if ((result.getRespbody() != null)&&(result.getRespbody().getBrand() != null)){
                        for (int i=0;i<result.getRespbody().getBrand().size();i++){
                            // Each matching entry sets brandid and starts a type query; with no
                            // match, brandid keeps its previous value and no type list is loaded.
                            if (result.getRespbody().getBrand().get(i).getBrand().toString().equalsIgnoreCase(company)){
                                Log.e("shmshmshm","result.getRespbody().getBrand().get(i) = "+JSON.toJSONString(result.getRespbody().getBrand().get(i)));
                                brandid = result.getRespbody().getBrand().get(i).getBrandid();
                                new GetFennetecTypeTask().execute();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Fetches the version list for device type 4 and the current brandid, and replaces
     * mCurtainTypeList on success.
     */
    private class GetFennetecTypeTask extends AsyncTask<Void, Void, BLHttpBaseResponse<BLRmCurtainTypeResult>> {
        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(RMBlindTypeListActivity.this);
            myProgressDialog.show();
        }

        @Override
        protected BLHttpBaseResponse<BLRmCurtainTypeResult> doInBackground(Void... params) {

            BLHttpPostStringParamAccessor httpPostStringParamAccessor = new BLHttpPostStringParamAccessor(RMBlindTypeListActivity.this);

            BLRmCurtainBaseHeadParam headParam = new BLRmCurtainBaseHeadParam();
            BLRmCurtainBrandDevParam blRmCurtainBrandDevParam = new BLRmCurtainBrandDevParam();
            blRmCurtainBrandDevParam.setDevtypeid(4);
            // brandid is read on the background thread when the task runs, not when it was
            // created.
            blRmCurtainBrandDevParam.setBrandid(brandid);

            BLHttpBaseResponse<BLRmCurtainTypeResult> result = httpPostStringParamAccessor.executeGeneral(BLApiUrls.Wister.GET_RM_CURTAIN_TYPE(), headParam, blRmCurtainBrandDevParam, BLRmCurtainTypeResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(BLHttpBaseResponse<BLRmCurtainTypeResult> result) {
            super.onPostExecute(result);
            Log.e("shmshmshm","GetFennetecTypeTask result  ="+ JSON.toJSONString(result));
            myProgressDialog.dismiss();
            if (result == null) {
                Toast.makeText(RMBlindTypeListActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // All three conditions must hold; otherwise the list is left as it was.
                if ((result.getError() == 0) && ((result.getRespbody() != null) && (result.getRespbody().getVersion() != null))) {
                    mCurtainTypeList.clear();
                    // Clear then addAll runs on the UI thread, and notifyDataSetChanged follows so
                    // the list redraws after the change.
                    mCurtainTypeList.addAll(result.getRespbody().getVersion());
                    mTypeAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Serves fixed rows: two from nameStr when isShowEnjoy is set, otherwise three from name, with
     * an icon chosen by position.
     */
    private class TypeAdapter extends BaseAdapter {
        private String[] name = {
                mContext.getString(R.string.fennetec_kaihe),
                mContext.getString(R.string.fennetec_juanlian),
                mContext.getString(R.string.fennetec_control)
        };
        private String[] nameStr = {
                "R4 Motors",
                "Recmad Receivers"
        };

        @Override
        public int getCount() {
            // The setting is read on every call; the counts must match the array sizes getView
            // indexes, 2 for nameStr and 3 for name.
            if (AppContents.getSettingInfo().isShowEnjoy()){
                return 2;
            }
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // The item is the position itself; no data object backs a row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RMBlindTypeListActivity.TypeAdapter.ViewHolder viewHolder;
            // Inflates a row only when none is recycled and caches its views in the tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                viewHolder = new RMBlindTypeListActivity.TypeAdapter.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_curtain_list_item_layout, null);

                viewHolder.icon = (ImageView) convertView.findViewById(R.id.rm_fennetec_iv);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RMBlindTypeListActivity.TypeAdapter.ViewHolder) convertView.getTag();
            }

            // In two-row mode both rows share one icon and differ only by text.
            if (AppContents.getSettingInfo().isShowEnjoy()){
                viewHolder.icon.setImageResource(R.drawable.juanlian);
                viewHolder.name.setText(nameStr[position]);
            }else {
                if (position == 0) {
                    viewHolder.icon.setImageResource(R.drawable.kaihe);
                } else if (position == 1) {
                    viewHolder.icon.setImageResource(R.drawable.juanlian);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ctrlbox);

                }
                viewHolder.name.setText(name[position]);
            }

            return convertView;
        }



        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }
    /**
     * 获取脚本的下载路径
     */
    private class GetScriptUrlTask extends AsyncTask<Void, Void, BLHttpBaseResponse<BLRmCurtainUrlResult>> {
        /**
         * Request the script download info for the tapped type.
         */
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMBlindTypeListActivity.this);
            progressDialog.show();
        }

        @Override
        protected BLHttpBaseResponse<BLRmCurtainUrlResult> doInBackground(Void... params) {
            BLHttpPostStringParamAccessor httpPostStringParamAccessor = new BLHttpPostStringParamAccessor(RMBlindTypeListActivity.this);


            BLRmCurtainBaseHeadParam headParam = new BLRmCurtainBaseHeadParam();
            BLRmCurtainUrlParam param = new BLRmCurtainUrlParam();
            param.setDevtypeid(4);
            param.setBrandid(brandid);
            // mSelectedRmCurtainTypeInfo is always set by the tap handler before this task is
            // executed.
            param.setVersion(mSelectedRmCurtainTypeInfo.getVersion());
            param.setVersionid(mSelectedRmCurtainTypeInfo.getVersionid());

            Log.e("shmshmshm","param = "+ JSON.toJSONString(param));
            BLHttpBaseResponse<BLRmCurtainUrlResult> result = httpPostStringParamAccessor.executeGeneral(BLApiUrls.Wister.GET_RM_CURTAIN_SCRIPT_URL(), headParam, param, BLRmCurtainUrlResult.class);


            return result;
        }

        @Override
        protected void onPostExecute(BLHttpBaseResponse<BLRmCurtainUrlResult> result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == null) {
                // Unlike the other tasks, a failed request returns here with no toast.
                return;
            } else {
                // The download starts only when error is 0 and a body is present.
                if ((result.getError() == 0) & (result.getRespbody() != null )) {
                    Log.e("shmshmshm","result.getRespbody() = "+JSON.toJSONString(result.getRespbody()));
                    new DownLoadScriptTask(result.getRespbody()).execute();

                }
            }
        }
    }
    /**
     * 下载并解密脚本
     */
    class DownLoadScriptTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by the constructor; only the first downloadinfo entry is used.
         */
        private BLRmCurtainUrlResult rmCurtainUrlResult;

        public DownLoadScriptTask(BLRmCurtainUrlResult rmCurtainUrlResult) {
            this.rmCurtainUrlResult = rmCurtainUrlResult;
        }

        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(RMBlindTypeListActivity.this);
            myProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            BLHttpGetAccessor blHttpGetAccessor = new BLHttpGetAccessor(RMBlindTypeListActivity.this);


            // Runs on the background thread; a null response ends the task with false before any
            // key work.
            byte[] data = blHttpGetAccessor.execute(rmCurtainUrlResult.getDownloadinfo().get(0).getDownloadurl(), null, null, byte[].class);
            if( data == null ){
                return false;
            }
            // The key material is a fixed prefix joined with the per-download randkey, which
            // aeskeyDecrypt turns into the AES key.
            String aeskeyDecryptStr = "YOUR_KEY_PREFIX"+rmCurtainUrlResult.getDownloadinfo().get(0).getRandkey();
            byte[] key = BLEncryptUtils.aeskeyDecrypt(aeskeyDecryptStr);
            // The same IV constant is used for every script; a null result means decryption
            // failed.
            byte[] decryptData = BLEncryptUtils.aesPKCS7PaddingDecryptByte(key, BLConstants.BYTES_RM_CODE_IV, data);
            if( decryptData == null ){
                return false;
            }

            // The file name matches the one the tap handler checks, so a later tap in the same
            // mode finds the cache and skips the download.
            if (AppContents.getSettingInfo().isShowEnjoy()){
                BLFileUtils.saveBytesToFile(decryptData, new File(mContext.getExternalCacheDir().getPath() + "/let/script/" + "0000000000000000000000009a9c0000" + ".script"));
            }else{
                BLFileUtils.saveBytesToFile(decryptData, new File(mContext.getExternalCacheDir().getPath() + "/let/script/" + "000000000000000000000000859c0000" + ".script"));
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();
            // The flow continues only on true; on false the dialog just closes and the user stays
            // on this screen.
            if (result) {
                SharedPreferences sp = getSharedPreferences("rmDeviceType", Context.MODE_PRIVATE);
                sp.edit().putInt(mModuleInfo.getModuleId(), deviceType).commit();
                //跳转到配置页面
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mSelectRoom);
                intent.putExtra("INTENT_PID", devicePid);
                // Only this path adds INTENT_DEVICE_SCRIPT, built from BLStorageUtils.SCRIPTS_PATH
                // rather than the external cache dir; the cached-file paths in the tap handler
                // forward without it.
                intent.putExtra("INTENT_DEVICE_SCRIPT",BLStorageUtils.SCRIPTS_PATH+File.separator+(AppContents.getSettingInfo().isShowEnjoy() ? "0000000000000000000000009a9c0000" : "000000000000000000000000859c0000")+".script");
                intent.setClass(RMBlindTypeListActivity.this, RMBlindConfigActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
