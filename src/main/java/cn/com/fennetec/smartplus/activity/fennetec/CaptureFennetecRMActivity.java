/*
 * Turns a scanned QR code into a curtain sub-device bound to a gateway. The scan text is reduced
 * to digit-only fields, re-encoded as a 64-character hex command and sent to the gateway as a
 * "set" on the extrainfo and reset parameters. The reply carries the sub-device id, which is
 * registered with the gateway through subDevAdd and then passed with its device type to
 * AddModuleFennetecGatewayActivity. The gateway, module, type and action extras read in onCreate
 * are shared by the scan path and by the text link that opens DNAH5Activity, and the progress
 * dialog must exist before OnDealQR runs.
 */
package cn.com.fennetec.smartplus.activity.fennetec;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DNAH5Activity;
import cn.com.fennetec.smartplus.activity.module.AddModuleFennetecGatewayActivity;
import cn.com.fennetec.smartplus.data.BLStdSrvData;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.scans.activity.CaptureBaseAcytivity;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CaptureFennetecRMActivity extends CaptureBaseAcytivity{

    /**
     * Clickable text made visible under the scanner; tapping it leaves the scan flow for
     * DNAH5Activity instead of decoding a code.
     */
    private TextView                    clickTV;

    /**
     * Gateway from INTENT_DEVICE; its did addresses both the reset command and the sub-device
     * registration, so a missing extra makes OnDealQR fail inside its catch.
     */
    private BLDeviceInfo mBlDeviceInfo;
    private BLModuleInfo  mModuleInfo;
    /**
     * INTENT_TYPE extra, -1 when absent; like mClassName it is only forwarded to DNAH5Activity.
     */
    private int mType;
    private String mClassName;

    private BLProgressDialog       progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_fennetec_rm);
        setBackWhiteVisible();
        setTitle(R.string.add_motor_by_wilink);
        clickTV = (TextView) findViewById(R.id.cap_tv_click);
        clickTV.setVisibility(View.VISIBLE);
        mBlDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo  = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mType = getIntent().getIntExtra("INTENT_TYPE", -1);
        mClassName = getIntent().getStringExtra("INTENT_ACTION");
        clickTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the same gateway, module, type and action plus isAddDevice=true; the
                // module goes out under INTENT_MODULE although it came in under INTENT_MODEL.
                Intent intent = new Intent(CaptureFennetecRMActivity.this, DNAH5Activity.class);
                intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_TYPE", mType);
                intent.putExtra("INTENT_ACTION", mClassName);
                intent.putExtra("isAddDevice", true);
                startActivity(intent);
            }
        });

        // Created last in onCreate so that OnDealQR, which shows it straight away, finds it set.
        progressDialog = BLProgressDialog.createDialog(this, null);
    }

    /**
     * Shows the dialog on the calling thread, then runs the parsing and both blocking SDK calls on
     * FULL_TASK_EXECUTOR, posting toasts and the dismissal back through runOnUiThread.
     */
    @Override
    public void OnDealQR(final String result) {
        Log.e("shmshmshm", "result = "+result);
        progressDialog.show();
        EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the text after the last literal "|||" is used, or the whole string when
                    // there is none. It must look like did$codeType*type*expansion; a missing $ or
                    // * part throws ArrayIndexOutOfBoundsException into the catch.
                    int strLen = result.split("\\|\\|\\|").length;
                    String data = result.split("\\|\\|\\|")[strLen-1];
                    String did = data.split("\\$")[0];
                    // isNumeric drops every non-digit, so "A12" becomes "12"; a field with no
                    // digits becomes empty and the later parseInt or parseLong throws into the
                    // catch.
                    did = isNumeric(did);
                    String msg = data.split("\\$")[1];
                    String deviceCodeType = msg.split("\\*")[0];
                    String deviceType = msg.split("\\*")[1];
                    String expansion = msg.split("\\*")[2];
                    deviceCodeType = isNumeric(deviceCodeType);
                    deviceType = isNumeric(deviceType);
                    expansion = isNumeric(expansion);
                    // Both type fields are decimal in the QR and become lowercase hex here, e.g.
                    // 18 gives "12" and 2 gives "2".
                    deviceType = Integer.toHexString(Integer.parseInt(deviceType));
                    deviceCodeType = Integer.toHexString(Integer.parseInt(deviceCodeType));
                    Log.e("shmshmshm", "Long.valueOf(did) = "+Long.valueOf(did.toString()));
                    Log.e("shmshmshm", "Long.toHexString(Long.parseLong(did)) = "+Long.toHexString(Long.valueOf(did.toString())));
                    did = Long.toHexString(Long.parseLong(did));
                    Log.e("shmshmshm", "did = "+did);
                    // Left-pads the hex did with zeros to 10 characters; a longer value makes the
                    // count negative and is kept as is. Example: did 1000 gives "3e8", then
                    // "00000003e8".
                    if(did.length()!=10){
                        int didLen = 10 - did.length();
                        Log.e("shmshmshm", "didLen = "+didLen);
                        for(int i=0;i<didLen;i++) {
                            did = "0"+did;
                        }
                    }
                    Log.e("shmshmshm", "did = "+did);
                    // Each type is padded to two hex digits, so code type 2 becomes "02"; a value
                    // of 256 or more stays three digits and shifts every later field in cmd.
                    if(deviceCodeType.length() != 2){
                        int typeCodeLen = 2 - deviceCodeType.length();
                        for(int i=0; i<typeCodeLen; i++) {
                            deviceCodeType = "0" + deviceCodeType;
                        }
                    }
                    Log.e("shmshmshm", "deviceCodeType = "+deviceCodeType);
                    if(deviceType.length()!=2){
                        int typeLen = 2 - deviceType.length();
                        for(int i=0;i<typeLen;i++){
                            deviceType = "0" + deviceType;
                        }
                    }
                    Log.e("shmshmshm", "deviceType = "+deviceType);
                    // Expansion is appended as its stripped decimal digits with no padding. With
                    // did 1000, code type 2, type 18 and expansion "ab5" this is
                    // "00000003e8"+"02"+"12"+"5", 15 characters.
                    String cmd = did + deviceCodeType + deviceType + expansion;
                    Log.e("shmshmshm", "cmd = "+cmd);
                    // Right-pads with zeros to exactly 64 characters, so the example above gains
                    // 49 zeros; a cmd already longer than 64 is sent unchanged.
                    if(cmd.length()!=64){
                        int mub =64 - cmd.length();
                        for(int i=0;i<mub;i++){
                            cmd = cmd + "0";
                        }
                    }
                    // Targets the gateway itself: the first value group carries cmd at index 1 and
                    // the second an integer 0 at index 1, one group per entry in params.
                    BLStdSrvData blStdSrvData = new BLStdSrvData();
                    blStdSrvData.setDid(mBlDeviceInfo.getDid());
                    blStdSrvData.setAct("set");
                    ArrayList<String> params = new ArrayList<>();
                    params.add("extrainfo");
                    params.add("reset");
                    blStdSrvData.setParams(params);
                    blStdSrvData.setSrv("115.1.116");
                    BLStdData.Value value = new BLStdData.Value<String>();
                    value.setIdx(1);
                    value.setVal(cmd);
                    ArrayList<BLStdData.Value> valList = new ArrayList<>();
                    valList.add(value);
                    BLStdData.Value reVal = new BLStdData.Value<Integer>();
                    reVal.setIdx(1);
                    reVal.setVal(0);
                    ArrayList<BLStdData.Value> reValList = new ArrayList<>();
                    reValList.add(reVal);
                    ArrayList<ArrayList<BLStdData.Value>> vals = new ArrayList<>();
                    vals.add(valList);
                    vals.add(reValList);
                    blStdSrvData.setVals(vals);
                    Log.e("shmshmshm", "blStdSrvData = "+JSON.toJSONString(blStdSrvData));
                    // Sends the fastjson text as a dev_ctrl call and gets raw JSON back, which
                    // Gson maps onto BLStdControlResult; a null reply gives a null result and a
                    // NullPointerException into the catch.
                    String dnaresult = BLLet.Controller.dnaControl(mBlDeviceInfo.getDid(), null, JSON.toJSONString(blStdSrvData), "dev_ctrl" , null);
                    BLStdControlResult blStdControlResult = new BLStdControlResult();
                    Gson gson = new Gson();
                    blStdControlResult = gson.fromJson(dnaresult, BLStdControlResult.class);
                    Log.e("shmshmshm", "blStdControlResult = "+JSON.toJSONString(blStdControlResult));
                    if(blStdControlResult.getStatus()==0){
                        //解析对应sdid与pid
                        String sdidPid = ((ArrayList<BLStdData.Value>) blStdControlResult.getData().getVals().get(1)).get(0).getVal().toString();
                        String sdid = sdidPid.substring(0,32);
                        Log.e("shmshmshm", "sdid = "+JSON.toJSONString(sdid));
                        // The same record, linked to the gateway through pDid and given a fixed
                        // pid, is registered, handed to addDevice and passed to the next screen.
                        BLDNADevice subDevInfo = new BLDNADevice();
                        subDevInfo.setDid(sdid);//子设备的did
                        subDevInfo.setPid("00000000000000000000000039a00000");//子设备的pid
                        subDevInfo.setName(getResources().getString(R.string.gateway_curtain));//子设备的名字
                        subDevInfo.setpDid(mBlDeviceInfo.getDid());//网关的did
                        subDevInfo.setState(1);
                        // Extend holds the hex device type. Integer.valueOf below reads that same
                        // hex text in base 16, so "12" becomes 18.
                        subDevInfo.setExtend(deviceType);
                        Log.e("shmshmshm", "subDevInfo = "+JSON.toJSONString(subDevInfo));
                        // Registration on the gateway comes first; only on status 0 is the record
                        // passed to addDevice and the next screen opened.
                        BLBaseResult blBaseResult = BLLet.Controller.subDevAdd(mBlDeviceInfo.getDid(), subDevInfo);
                        Log.e("shmshmshm", "blBaseResult = "+JSON.toJSONString(blBaseResult));
                        if(blBaseResult.getStatus() == 0){
                            BLLet.Controller.addDevice(subDevInfo);
                            Intent intent = new Intent(CaptureFennetecRMActivity.this, AddModuleFennetecGatewayActivity.class);
                            intent.putExtra("INTENT_DEVICE_TYPE", Integer.valueOf(deviceType, 16));
                            intent.putExtra("INTENT_DEVICE", subDevInfo);
                            startActivity(intent);
                            finish();
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.scan_qr_code_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.scan_qr_code_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Both status branches fall through to this, so the dialog is dismissed on
                    // success as well as on failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }catch (Exception e){
                    // Any parse or SDK exception ends here: the dialog is dismissed but, unlike
                    // the status failures above, no toast is shown.
                    Log.e("shmshmshm", "e = "+e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns str with every character outside 0-9 removed, e.g. "x4 2" gives "42", and "" when it
     * holds no digits.
     */
    public String isNumeric(String str){
        String regEx = "[^0-9]";
        Pattern pattern = Pattern.compile(regEx);
        String number = pattern.matcher(str).replaceAll("").trim();
        return number;
    }

    /**
     * Writes each byte of str, in the platform default charset, as two uppercase hex digits
     * separated by spaces, e.g. "AB" gives "41 42"; masking before the shift keeps each nibble in
     * 0..15 even for negative bytes.
     */
    public static String str2HexStr(String str) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

}
