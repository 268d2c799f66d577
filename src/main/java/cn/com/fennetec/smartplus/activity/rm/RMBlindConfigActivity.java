/*
 * Runs curtain pairing for an RM-type controller. Tapping the config text asks for confirmation. A
 * background thread then sends a curtain_pair set command through the BroadLink controller and
 * stores the reply, and a test dialog is shown at the same time. The dialog's test button starts
 * Rm2SendCodeTask, which waits for that thread, turns the reply's data bytes into an uppercase hex
 * string and sends it as an irda command. It also shows a prompt chosen by INTENT_PID, which on
 * confirm opens RMFennetecControlActivity. The thread and the task share result and mPairThread,
 * so sending only makes sense after pairing has started.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.data.BLDevControlParam;
import cn.com.fennetec.smartplus.data.BLDevControlValueInfo;
import cn.com.fennetec.smartplus.data.BLDevDataResult;
import cn.com.fennetec.smartplus.data.BLFennetecPairData;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 窗帘配置界面
 */
public class RMBlindConfigActivity extends TitleActivity {


    /**
     * Room, module and device come from the launching intent's serializable extras and are handed
     * on unchanged to RMFennetecControlActivity.
     */
    private BLRoomInfo mSelectRoom;
    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDeviceInfo;
    private Context mContext;
    private String mDeviceScript;
    private ImageView configIV;
    private TextView configTV;
    /**
     * Raw JSON reply of the pairing dnaControl call. The pairing thread writes it, and
     * Rm2SendCodeTask reads it after join, which makes the write visible to the task.
     */
    private String result;
    /**
     * Assigned only when the pairing prompt is confirmed. The test button that joins it sits in
     * alertDialog, which is shown only after start, so the thread exists by the time the task
     * runs.
     */
    private Thread mPairThread;
    /**
     * Built once in onCreate from the test layout and shown again for every confirmed pairing.
     */
    private AlertDialog alertDialog;
    private String context;
    /**
     * Read per module id from the rmDeviceType preferences. 0, which is also the default when
     * nothing is stored, selects the kaiheconfig image, and any other value selects juanlianone.
     */
    private int deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rmblind_config);
        mContext = this;
        setBackWhiteVisible();
        mSelectRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mDeviceScript = getIntent().getStringExtra("INTENT_DEVICE_SCRIPT");

        configIV = (ImageView)findViewById(R.id.rm_blind_config_iv);
        SharedPreferences sp = getSharedPreferences("rmDeviceType", MODE_PRIVATE);
        // getModuleId is called directly, so the screen requires the INTENT_MODEL extra to be
        // present.
        deviceType = sp.getInt(mModuleInfo.getModuleId(),0);
        if(deviceType == 0){
            configIV.setImageResource(R.drawable.kaiheconfig);
        }else{
            configIV.setImageResource(R.drawable.juanlianone);
        }

        configTV = (TextView) findViewById(R.id.rm_blind_config_tv);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Base_Theme_AppCompat_Light_Dialog);
        // Inflated with a null parent because the dialog built below supplies the container.
        View view = LayoutInflater.from(mContext).inflate(R.layout.bl_rm_config_test,null);
        Button testBTN = (Button)view.findViewById(R.id.rm_config_test_btn);
        testBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on EControlApplication.FULL_TASK_EXECUTOR rather than the default executor.
                // The task blocks on join in the background, not on the UI thread.
                new Rm2SendCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new String[0]);
                // The test dialog closes at once, and the send goes on in the background while the
                // prompt below is shown.
                alertDialog.dismiss();
                // The prompt text depends on INTENT_PID: one id gets rm_blind_move, a second gets
                // rm_control_move, and any other gets rm_juanlian_move. All three branches confirm
                // the same way. The extra must be present because equals is called on it.
                if(getIntent().getStringExtra("INTENT_PID").equals("000000000000000000000000684f0000")) {
                    BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.rm_blind_move, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            // Confirming forwards device, module and room and finishes this
                            // screen, so going back from the control screen skips it.
                            Intent intent = new Intent(RMBlindConfigActivity.this, RMFennetecControlActivity.class);
                            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                            intent.putExtra("INTENT_MODEL", mModuleInfo);
                            intent.putExtra("INTENT_ROOM", mSelectRoom);
                            startActivity(intent);
                            finish();
                        }

                        // Cancel keeps this screen open, and the test dialog can only be reached
                        // again through the config text.
                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }else if(getIntent().getStringExtra("INTENT_PID").equals("0000000000000000000000006d4f0000")){
                    BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.rm_control_move, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(RMBlindConfigActivity.this, RMFennetecControlActivity.class);
                            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                            intent.putExtra("INTENT_MODEL", mModuleInfo);
                            intent.putExtra("INTENT_ROOM", mSelectRoom);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }else {
                    BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.rm_juanlian_move, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(RMBlindConfigActivity.this, RMFennetecControlActivity.class);
                            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                            intent.putExtra("INTENT_MODEL", mModuleInfo);
                            intent.putExtra("INTENT_ROOM", mSelectRoom);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }
            }
        });
        builder.setView(view);
        alertDialog = builder.create();
        // The config text acts as the button that starts pairing.
        configTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.rm_blind_config, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // dnaControl returns its reply directly, so the call runs on its own
                        // thread instead of the UI thread.
                        mPairThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                BLDevControlParam devControlString = new BLDevControlParam();
                                // Serialized by fastjson as act "set", params ["curtain_pair"] and
                                // vals holding one list with a single entry idx 1, val 0, plus the
                                // did set below.
                                devControlString.setAct("set");
                                devControlString.getParams().add("curtain_pair");

                                BLDevControlValueInfo valueInfo = new BLDevControlValueInfo();
                                valueInfo.setIdx(1);
                                valueInfo.setVal(0);
                                ArrayList<BLDevControlValueInfo> ValList = new ArrayList<>();
                                ValList.add(valueInfo);
                                devControlString.getVals().add(ValList);
                                // sub-device id: last 5 chars of the module id followed by "1"
                                devControlString.setDid(mModuleInfo.getModuleId().substring(mModuleInfo.getModuleId().length()-5,mModuleInfo.getModuleId().length()) + "1");
                                File file;
                                // The two-row list (isShowEnjoy) pairs through one controller
                                // script and the other list through the other. Both are looked up
                                // under the external cache directory, which must be available or
                                // getPath throws.
                                if(AppContents.getSettingInfo().isShowEnjoy()){
                                    file = new File(mContext.getExternalCacheDir().getPath() + "/let/script/0000000000000000000000009a9c0000.script");
                                }else{
                                    file = new File(mContext.getExternalCacheDir().getPath() + "/let/script/000000000000000000000000859c0000.script");
                                }
                                BLConfigParam blConfigParam = new BLConfigParam();
                                // Passes the chosen script file to dnaControl under the
                                // CONTROLLER_SCRIPT_PATH key.
                                blConfigParam.put("CONTROLLER_SCRIPT_PATH", file.getAbsolutePath());
                                Log.e("shmshmshm", "devControlString = " + JSON.toJSONString(devControlString));
                                // The reply is stored in the field result and is read later by
                                // Rm2SendCodeTask, which waits for this thread first.
                                result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, JSON.toJSONString(devControlString), "dev_data", blConfigParam);
                            }
                        });
                        mPairThread.start();
                        // The test dialog opens right after the pairing thread starts, not after
                        // it returns; its send waits for the reply.
                        alertDialog.show();
                    }
                });
            }
        });
    }





    /**
     * Converts the pairing data to a hex string and sends it as an IR code.
     */
    class Rm2SendCodeTask extends AsyncTask<String, Void, BLDevDataResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected BLDevDataResult doInBackground(String... params) {
            try {
                // Waits for the pairing reply. If interrupted, the stack trace is printed and the
                // code continues with whatever result holds, possibly null.
                mPairThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            // Gson gives null for a null or empty reply. That case and a non-zero status both skip
            // the send and end in a null return.
            BLDevDataResult blDevDataResult =  gson.fromJson(result, BLDevDataResult.class);
            if(blDevDataResult != null && blDevDataResult.getStatus()  == 0){
                StringBuilder sb = new StringBuilder("");
                for(int i=0;i<blDevDataResult.getDataBytes().length;i++){
                    // Masking with 0xFF turns a signed byte into 0..255 before formatting. For
                    // example, byte -5 becomes 251 and then "fb", while byte 10 becomes "a", is
                    // padded to "0a" and later uppercased to "0A".
                    String hv = Integer.toHexString(blDevDataResult.getDataBytes()[i]  & 0xFF);
                    sb.append((hv.length()==1)?"0"+hv:hv);
                }
                BLFennetecPairData blFennetecPairData = new BLFennetecPairData();
                blFennetecPairData.setAct("set");
                // The hex string becomes the idx 1 value of an irda set command whose srv list
                // holds only "1.1.5".
                blFennetecPairData.getParams().add("irda");
                BLStdData.Value<String> controlValueInfo = new BLStdData.Value<>();
                controlValueInfo.setIdx(1);
                controlValueInfo.setVal(sb.toString().toUpperCase().trim());
                List<String> srv = new ArrayList<>();
                srv.add("1.1.5");
                ArrayList<BLStdData.Value> pwrValList = new ArrayList<>();
                pwrValList.add(controlValueInfo);
                blFennetecPairData.getVals().add(pwrValList);
                blFennetecPairData.setSrv(srv);
                Log.e("shmshmshm","blFennetecPairData = " + JSON.toJSONString(blFennetecPairData));
                BLConfigParam param = new BLConfigParam();

                // Uses a fixed absolute path to a third script, while the pairing step builds its
                // path from getExternalCacheDir.
                param.put("CONTROLLER_SCRIPT_PATH", "/storage/emulated/0/Android/data/cn.com.fennetec.smartplus/cache/let/script/0000000000000000000000002a270000.script");
                // Sends the same command five times in a row, and each reply is discarded.
                for(int i=0;i<5;i++){
                    BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, JSON.toJSONString(blFennetecPairData), "dev_ctrl", param);
                }

                Log.e("shmshmshm", "result = " + result);
                // Returns the pairing reply parsed a second time, not the reply of the sends.
                return gson.fromJson(result, BLDevDataResult.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(BLDevDataResult resultData) {
            // Nothing is done with the returned data beyond the superclass call.
            super.onPostExecute(resultData);
        }
    }
}
