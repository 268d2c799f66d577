/*
 * Drives a curtain remote screen for an RM module. It reads the module, room and optional
 * component name from the launching intent, and takes the curtain layout (deviceType) stored per
 * module id in SharedPreferences. It makes sure a controller script file exists in the external
 * cache; if it does not, GetScriptUrlTask fetches its URL and hands off to DownLoadScriptTask,
 * which downloads, decrypts and saves it. Button taps swap the preview image and run
 * Rm2SendCodeTask, which encodes a curtain command with that script and sends the resulting bytes
 * as an "irda" value. The more menu opens module properties or flips the layout, and both paths
 * redraw through initView.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLConstants;
import cn.com.fennetec.smartplus.data.BLDevControlParam;
import cn.com.fennetec.smartplus.data.BLDevControlValueInfo;
import cn.com.fennetec.smartplus.data.BLDevDataResult;
import cn.com.fennetec.smartplus.data.BLHttpBaseResponse;
import cn.com.fennetec.smartplus.data.BLRmCurtainBaseHeadParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainTypeInfo;
import cn.com.fennetec.smartplus.data.BLRmCurtainUrlInfo;
import cn.com.fennetec.smartplus.data.BLRmCurtainUrlParam;
import cn.com.fennetec.smartplus.data.BLRmCurtainUrlResult;
import cn.com.fennetec.smartplus.data.BLFennetecPairData;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostStringParamAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener so that one onClick serves the preview image and the three
 * control buttons wired up in findView.
 */
public class RMFennetecControlActivity extends TitleActivity implements android.view.View.OnClickListener {

    /**
     * Device looked up from the application's device cache by the module's did; Rm2SendCodeTask
     * sends every command to this device's did.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private BLRoomInfo mRoomIno;
    /**
     * Non-null only when the intent carried "INTENT_ACTION". In that case the more button is not
     * installed and the control buttons only show a toast.
     */
    private String mComponentName;
    private Context mContext;
    private SharedPreferences sp;
    /**
     * Layout style: 0 draws the open/close set, and any other value draws the up/down set. It is 4
     * when nothing is stored yet, which triggers the type-choice dialog in onCreate.
     */
    private int deviceType;

    /**
     * Reads the intent, restores deviceType and wires the views, then chooses the script identity
     * and checks for its file before any button can send. It may prompt for a curtain type
     * afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rmwistar_control);
        mContext = this;
        setBackWhiteVisible();
        setBodyNoPadding();

        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODEL");
        Log.e("shmshmshm","mModuleInfo = "+ JSON.toJSONString(mModuleInfo));

        // mModuleInfo must already be read from the intent here; a missing "INTENT_MODEL" extra
        // makes this line and setTitle fail.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra(
                "INTENT_ROOM");

        setTitle(mModuleInfo.getName());

        sp = getSharedPreferences("rmDeviceType", MODE_PRIVATE);
        // Uses the module id as the key, so each module keeps its own layout; the default of 4
        // marks "never chosen".
        deviceType = sp.getInt(mModuleInfo.getModuleId(),4);

        // findView must run before setListener and initView, because both use the ImageView fields
        // it assigns.
        findView();
        setListener();
        initView();

        // The brand id, version and script path set here are read later by GetScriptUrlTask and
        // Rm2SendCodeTask, so they have to be set before either task starts.
        if (AppContents.getSettingInfo().isShowEnjoy()) {
            brandid = 474;
            mSelectedRmCurtainTypeInfo.setVersion("RECMAD Series");
            mSelectedRmCurtainTypeInfo.setVersionid(2238);
            file = new File(mContext.getExternalCacheDir().getPath()+"/let/script/0000000000000000000000009a9c0000.script");
        }else {
            brandid = 422;
            mSelectedRmCurtainTypeInfo.setVersion("WSERQ");
            mSelectedRmCurtainTypeInfo.setVersionid(2021);
            file = new File(mContext.getExternalCacheDir().getPath()+"/let/script/000000000000000000000000859c0000.script");
        }
        // The script is downloaded only when it is not already cached; once saved, later launches
        // skip the network.
        if (!file.exists()){
            new GetScriptUrlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // Only in the non-enjoy mode, and only while no type has been stored. The chosen list
        // index (0, 1 or 2) becomes deviceType and is saved, so the dialog does not appear again
        // for this module.
        if (!AppContents.getSettingInfo().isShowEnjoy() && deviceType == 4){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_curtain_type);
            String[] items = new String[]{getString(R.string.fennetec_kaihe),
                    getString(R.string.fennetec_juanlian),getString(R.string.fennetec_control)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    deviceType = i;
                    Log.e("shmshmshm","deviceType i = "+ i);

                    // commit() writes synchronously, so the choice is on disk before initView
                    // redraws.
                    sp.edit().putInt(mModuleInfo.getModuleId(),i).commit();
                    initView();
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Position 0 opens module properties with request code 5, which onActivityResult matches.
     * Position 1 exists only when MoreAdapter reports two rows.
     */
    @Override
    public void onMoreItemClick(int position, Object object) {
        super.onMoreItemClick(position, object);
        hideMoreSelectWindow();
        if(position == 0){
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(this, RMModuleMoreActivity.class);
            startActivityForResult(intent, 5);
        }

            // A toggle: 0 becomes 1, and any other value (1, 2 or 4) becomes 0. For example, a
            // stored 2 turns into 0 and shows the open/close set.
            if (position == 1) {   //选择动作：窗帘展开向上和向下
                if (deviceType == 0){
                    deviceType = 1;
                }else
                    deviceType = 0;
                sp.edit().putInt(mModuleInfo.getModuleId(),deviceType).commit();
                initView();
            }
    }

    /**
     * Installs the more button only when mComponentName is null, then attaches press-feedback
     * touch listeners to the three control buttons.
     */
    private void setListener(){
        if (mComponentName == null){
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
                    showMoreSelectWindow();
                }
            });
        }

        mControlLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Shows the pressed image on DOWN or MOVE and restores the normal one on any other
                // action, using the set that matches deviceType.
                if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN){
                    if (deviceType == 0){
                        mControlLeft.setImageResource(R.drawable.openo);
                    }else mControlLeft.setImageResource(R.drawable.upo);
                }else {
                    if (deviceType == 0){
                        mControlLeft.setImageResource(R.drawable.open);
                    }else  mControlLeft.setImageResource(R.drawable.up);
                }
                // Returning false leaves the event unconsumed, so the click still reaches onClick
                // and sends the command.
                return false;
            }
        });

        mControlCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only MOVE shows the pressed image here; a plain tap without movement keeps the
                // normal one.
                if(event.getAction() == MotionEvent.ACTION_MOVE ){
                    mControlCenter.setImageResource(R.drawable.stopo);
                }else mControlCenter.setImageResource(R.drawable.stop);
                return false;
            }
        });
        mControlRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // As with the centre button, the pressed image appears only on MOVE, unlike the
                // left button, which also reacts to DOWN.
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if (deviceType == 0){
                        mControlRight.setImageResource(R.drawable.offo);
                    }else mControlRight.setImageResource(R.drawable.downo);
                }else {
                    if (deviceType == 0){
                        mControlRight.setImageResource(R.drawable.off);
                    }else mControlRight.setImageResource(R.drawable.down);
                }
                return false;
            }
        });
    }

    private ImageView mControlShow;   //图片背景（可刷新
    private ImageView mControlLeft ;
    private ImageView mControlCenter ;
    private ImageView mControlRight ;
    /**
     * Besides binding the four ImageViews, registers this activity as their click listener.
     */
    private void findView(){
        mControlShow = findViewById(R.id.fennetec_control_show);
        mControlLeft =  findViewById(R.id.fennetec_left);
        mControlCenter = findViewById(R.id.fennetec_center);
        mControlRight = findViewById(R.id.fennetec_right);
        mControlShow.setOnClickListener(this);
        mControlLeft.setOnClickListener(this);
        mControlCenter.setOnClickListener(this);
        mControlRight.setOnClickListener(this);
    }

    /**
     * Rebuilds the more-menu adapter and resets all four images to the resting state for the
     * current deviceType. It is called after every layout or module change.
     */
    private void initView(){
        setMoreAdapter(new MoreAdapter());
        if (deviceType == 0){
            mControlLeft.setImageResource(R.drawable.open);
            mControlCenter.setImageResource(R.drawable.stop);
            mControlRight.setImageResource(R.drawable.off);
            mControlShow.setImageResource(R.drawable.rmmicontrol);
        }else {
            mControlLeft.setImageResource(R.drawable.up);
            mControlCenter.setImageResource(R.drawable.stop);
            mControlRight.setImageResource(R.drawable.down);
            mControlShow.setImageResource(R.drawable.juanliantwo);
        }
    }

    @Override
    protected void onActivityResult(int requerstCode,int resultCode,Intent data) {
        super.onActivityResult(requerstCode, resultCode, data);
        // Code 5 comes from onMoreItemClick. The module is read back under the key
        // "INTENT_MODULE", and the room under "INTENT_ROOM".
        if (requerstCode == 5 && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data
                    .getSerializableExtra("INTENT_MODULE");
            mRoomIno = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
            initView();
        }
    }

    /**
     * Supplies the rows of the title-bar more menu; getItem and getItemId carry no data, and
     * onMoreItemClick works from the position alone.
     */
    private class MoreAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With one row, the layout toggle at position 1 is unreachable, so enjoy mode always
            // keeps its stored or default deviceType.
            if (AppContents.getSettingInfo().isShowEnjoy()) {
                return 1;  //展开模式为1 ，否则为2
            }else return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView and its ViewHolder tag when one is supplied, and inflates a new row
         * only the first time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.title_more_item_layout, null);
                viewHolder.moreIconView = (ImageView)convertView.findViewById(R.id.more_icon_view);
                viewHolder.moreTextView = (TextView)convertView.findViewById(R.id.more_textview);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if(position == 0){
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
            if(position == 1){
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.reset_curtain_type);
            }

            return convertView;
        }
        private class ViewHolder {
            ImageView moreIconView;
            TextView moreTextView;
        }
    }

    /**
     * Brand id, curtain version and script file are filled in by onCreate; GetScriptUrlTask sends
     * them, and Rm2SendCodeTask reads the file path.
     */
    private int brandid = 0;
    private BLRmCurtainTypeInfo mSelectedRmCurtainTypeInfo = new BLRmCurtainTypeInfo();
    private File file;
    /**
     * Each button sets a preview image for the current layout and sends a curtain command, unless
     * a component name is present.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fennetec_left:                                 //窗帘向上或者打开
                if (mComponentName != null){
                    BLCommonUtils.toastShow(this,R.string.fennetec_device_unsuppece);
                }else {
                    if (deviceType == 0){
                        mControlShow.setImageResource(R.drawable.rmkaihekai);
                    }else mControlShow.setImageResource(R.drawable.juanlianone);
                    // The left button sends position 0, the right sends position 100, and the
                    // centre sends a stop with value 0.
                    new Rm2SendCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, "curtain_postion","0");
                }
                break;
            case R.id.fennetec_center:
                if (mComponentName != null){
                    BLCommonUtils.toastShow(this,R.string.fennetec_device_unsuppece);
                }else {
                    if (deviceType == 0){
                        mControlShow.setImageResource(R.drawable.rmmicontrol);
                    }else mControlShow.setImageResource(R.drawable.juanliantwo);
                    new Rm2SendCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, "curtain_stop","0");
                }
                break;
            case R.id.fennetec_right:
                if (mComponentName != null){
                    BLCommonUtils.toastShow(this,R.string.fennetec_device_unsuppece);
                }else {
                    if (deviceType == 0){
                        mControlShow.setImageResource(R.drawable.rmkaiheguan);
                    }else mControlShow.setImageResource(R.drawable.juanlianthree);
                    new Rm2SendCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, "curtain_postion","100");
                }
                break;
        }
    }


    /**
     * Posts devtype 4 with the selected brand and version to the script-URL API behind a progress
     * dialog. On success it starts DownLoadScriptTask with the response body.
     */
    private class GetScriptUrlTask extends AsyncTask<Void, Void, BLHttpBaseResponse<BLRmCurtainUrlResult>> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMFennetecControlActivity.this);
            progressDialog.show();
        }

        @Override
        protected BLHttpBaseResponse<BLRmCurtainUrlResult> doInBackground(Void... params) {
            BLHttpPostStringParamAccessor httpPostStringParamAccessor = new BLHttpPostStringParamAccessor(RMFennetecControlActivity.this);
            BLRmCurtainBaseHeadParam headParam = new BLRmCurtainBaseHeadParam();
            BLRmCurtainUrlParam param = new BLRmCurtainUrlParam();
            param.setDevtypeid(4);
            param.setBrandid(brandid);
            param.setVersion(mSelectedRmCurtainTypeInfo.getVersion());
            param.setVersionid(mSelectedRmCurtainTypeInfo.getVersionid());
            Log.e("shmshmshm", "param = " + JSON.toJSONString(param));
            BLHttpBaseResponse<BLRmCurtainUrlResult> result =
                    httpPostStringParamAccessor.<BLRmCurtainUrlResult>executeGeneral(BLApiUrls.Wister.GET_RM_CURTAIN_SCRIPT_URL(),headParam,param,BLRmCurtainUrlResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(BLHttpBaseResponse<BLRmCurtainUrlResult> o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            // A null response and a non-zero error both show a network-error toast. A zero error
            // with a null body does nothing, so no script is fetched.
            if (o == null){
                Toast.makeText(RMFennetecControlActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }else if(o.getError() == 0){
                if(o.getRespbody() != null) {
                    Log.e("shmshmshm", "result.getRespbody() = " + JSON.toJSONString(o.getRespbody()));
                    new DownLoadScriptTask(o.getRespbody()).execute();

                }
            }else {
                Toast.makeText(RMFennetecControlActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the script bytes, decrypts them and writes them to the same cache path that
     * onCreate checks.
     */
    class DownLoadScriptTask extends AsyncTask<Void, Integer, Boolean> {
        private BLRmCurtainUrlResult rmCurtainUrlResult;
        private BLProgressDialog myProgressDialog;

        public DownLoadScriptTask(BLRmCurtainUrlResult rmCurtainUrlResult) {
            this.rmCurtainUrlResult = rmCurtainUrlResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(RMFennetecControlActivity.this);
            myProgressDialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            BLHttpGetAccessor blHttpGetAccessor = new BLHttpGetAccessor(RMFennetecControlActivity.this);


            // Only the first download entry is used; an empty download list makes get(0) throw
            // here.
            byte[] result = blHttpGetAccessor.execute(rmCurtainUrlResult.getDownloadinfo().get(0).getDownloadurl(), null, null, byte[].class);

            if(result != null){
                // The AES key is derived from the entry's random key, and the payload is decrypted
                // with the fixed RM IV and PKCS7 padding.
                byte[] aesKeyBytes = BLEncryptUtils.aeskeyDecrypt("<AES_KEY_PREFIX>" + rmCurtainUrlResult.getDownloadinfo().get(0).getRandkey());
                result = BLEncryptUtils.aesPKCS7PaddingDecryptByte(
                        aesKeyBytes,
                        BLConstants.BYTES_RM_CODE_IV, result
                );
            }else {
                return false;
            }
            // Returns false when either the download or the decryption yields null; onPostExecute
            // turns false into a network-error toast.
            if(result == null){
                return false;
            }else {
                // Chooses the file by the same enjoy flag that chose the path in onCreate, so the
                // saved script lands where the later file.exists() check and Rm2SendCodeTask look.
                if (AppContents.getSettingInfo().isShowEnjoy()) {
                    BLFileUtils.saveBytesToFile(result,
                            new File(mContext.getExternalCacheDir().getPath() + "/let/script/0000000000000000000000009a9c0000.script"));
                }else
                    BLFileUtils.saveBytesToFile(result,
                        new File(mContext.getExternalCacheDir().getPath() + "/let/script/000000000000000000000000859c0000.script"));
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            myProgressDialog.dismiss();
            if(!aBoolean){
                Toast.makeText(RMFennetecControlActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //向wistar发送指令
    class Rm2SendCodeTask extends AsyncTask<String, Void, BLDevDataResult> {

        /**
         * Runs one curtain command: params[0] is the parameter name, and params[1] is a decimal
         * integer string.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected BLDevDataResult doInBackground(String... params) {

            // Builds a "set" request with one parameter and a single value at index 1, for example
            // "curtain_postion" = 100 for the right button.
            BLDevControlParam devControlString = new BLDevControlParam();
            devControlString.setAct("set");
            devControlString.getParams().add(params[0]);
            BLDevControlValueInfo valueInfo = new BLDevControlValueInfo();
            valueInfo.setIdx(1);
            // parseInt throws on a non-numeric string; the callers only pass "0" or "100".
            valueInfo.setVal(Integer.parseInt(params[1]));  //传递下发数值
            ArrayList<BLDevControlValueInfo> ValList = new ArrayList<>();
            ValList.add(valueInfo);
            devControlString.getVals().add(ValList);
            // The target id is the last five characters of the module id plus "1". For example,
            // "ab12345" gives "123451"; an id shorter than five characters makes substring throw.
            devControlString.setDid(mModuleInfo.getModuleId().substring(mModuleInfo.getModuleId().length()-5, mModuleInfo.getModuleId().length()) + "1");

            BLConfigParam configParam = new BLConfigParam();
            Log.e("shmshmshm", "file.getAbsolutePath() =  " + file.getAbsolutePath());
            // Points the SDK at the downloaded brand script, which must already be on disk for the
            // "dev_data" call to encode the command.
            configParam.put("CONTROLLER_SCRIPT_PATH", file.getAbsolutePath());

            Log.e("shmshmshm", "devControlString = " + JSON.toJSONString(devControlString));
            // The "dev_data" call asks the SDK to produce the command bytes rather than send them;
            // the JSON reply is parsed into BLDevDataResult.
            String result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, JSON.toJSONString(devControlString), "dev_data", configParam);
            Log.e("shmshmshm", "result = " + result);
            Gson gson = new Gson();
            BLDevDataResult dataResult = gson.fromJson(result, BLDevDataResult.class);
            // Only status 0 goes on to send; any other status returns null without contacting the
            // device again.
            if(dataResult.getStatus() == 0) {
                StringBuilder builder = new StringBuilder("");
                // Hex-encodes each byte as two digits by masking to 0–255 and left-padding. For
                // example, byte -1 gives 255 → "ff", and byte 10 gives "a" → "0a"; the string is
                // upper-cased afterwards.
                for (int i = 0; i < dataResult.getDataBytes().length; i++) {
                    String str = Integer.toHexString(0xFF & dataResult.getDataBytes()[i]);
                    builder.append(str.length() == 1?"0"+str:str);
                }

                // Wraps the hex string as the "irda" value at index 1, with service list "1.1.5",
                // in a "set" request for the second script.
                BLFennetecPairData fennetecPairData = new BLFennetecPairData();
                fennetecPairData.setAct("set");
                fennetecPairData.getParams().add("irda");
                BLStdData.Value<String> wval = new BLStdData.Value<>();
                wval.setIdx(1);
                wval.setVal(builder.toString().toUpperCase().trim());
                List<String> srv = new ArrayList<>();
                srv.add("1.1.5");
                ArrayList<BLStdData.Value> vals = new ArrayList<>();
                vals.add(wval);
                fennetecPairData.getVals().add(vals);
                fennetecPairData.setSrv(srv);
                Log.e("shmshmshm", "blFennetecPairData = " + JSON.toJSONString(fennetecPairData));


                BLConfigParam configParam1 = new BLConfigParam();
                configParam1.put("CONTROLLER_SCRIPT_PATH",
                        mContext.getExternalCacheDir().getPath() + "/let/script/0000000000000000000000002a270000.script");
                // The same "dev_ctrl" request is sent five times in a row, and the replies are not
                // read.
                for (int i = 0; i < 5; i++) {
                    BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, JSON.toJSONString(fennetecPairData),"dev_ctrl",configParam1);
                }
                Log.e("shmshmshm", "result = " + result);
                // The returned object is parsed again from the first "dev_data" reply, not from
                // the five sends.
                BLDevDataResult fennetecData = gson.fromJson(result, BLDevDataResult.class);
                return fennetecData;
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLDevDataResult o) {
            super.onPostExecute(o);

        }
    }

}
