/*
 * Lets the user rename one sensor of an S1 device and hands the updated sensor record back to the
 * caller. onCreate reads the device and sensor from the intent, looks up a stored module record
 * for that sensor, and fills the text field from it or from the sensor's UTF-8 name bytes. Save
 * runs two input checks and then editName. When a module record exists, its background task first
 * renames the module on the family server, and it sends the new name to the device by passthrough
 * only if the server accepts. The device's reply decides the toast and whether the activity
 * finishes with RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleNameEditParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * 修改传感器名称界面
 */

public class S1EditSensorNameActivity extends TitleActivity {

    private EditText mSensorNameEditText;

    /**
     * Name read from the text field when save is pressed, then read by the background task for
     * both the server request and the device command.
     */
    private String mName;

    private BLFamilyInfo mBLFamilyInfo;

    private BLDeviceInfo mDeviceInfo;

    /**
     * Stored module record for this sensor, or null if the lookup found none or failed. Null sends
     * editName straight to the device and skips the server step.
     */
    private BLModuleInfo mBLModuleInfo;

    private BLNetWorkDataParser mBlNetworkDataParse;

    /**
     * Sensor passed in under INTENT_ACTION. It supplies the index used in the lookup and the
     * device command, and it is returned with its new name bytes.
     */
    private S1SensorInfo mS1SensorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_edit_sensor_info_layout);
        setTitle(R.string.str_common_name, this.getResources().getColor(
                R.color.bl_white));
        // The family comes from a static field of HomePageActivity and supplies the family id and
        // version for the server request.
        mBLFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = (BLDeviceInfo) this.getIntent().getSerializableExtra(
                "INTENT_DEVICE");
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra(
                "INTENT_ACTION");
        // Must run before initView, which prefers the stored module name. It needs both intent
        // extras, because it reads the device did and the sensor index.
        queryModuleInfo();
        findView();
        setListener();
        initView();
    }

    private void initView() {
        S1SensorInfo info = mS1SensorInfo;
        try {
            if (info != null) {
                // The stored module name wins. Otherwise the sensor's raw name bytes are decoded
                // as UTF-8, and String.trim strips surrounding characters up to U+0020, including
                // any NUL padding.
                mSensorNameEditText.setText(mBLModuleInfo != null ? mBLModuleInfo.getName() :
                        new String(mS1SensorInfo.getName(), "utf-8").trim());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void queryModuleInfo() {
        if (mBLModuleInfo == null) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                // The record is keyed by the device did plus the sensor index as a string, so
                // sensor 3 is looked up with "3". On SQLException the field stays null.
                mBLModuleInfo =
                        moduleInfoDao.queryModuleInfoByDeviceId(mDeviceInfo.getDid(),
                                String.valueOf(mS1SensorInfo.getIndex()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        mSensorNameEditText = (EditText) this.findViewById(R.id.sensor_name);
    }

    private void setListener() {
        setLeftButtonOnClickListener(R.string.str_common_cancel,
                this.getResources().getColor(R.color.bl_white),
                0, new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        S1EditSensorNameActivity.this.finish();
                    }
                });

        setRightButtonOnClickListener(R.string.str_common_save,
                this.getResources().getColor(R.color.bl_white),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // The && short-circuits, so an empty name shows only the empty-name toast
                        // and skips the length check.
                        if (checkDeviceName() && checkNameLength()) {
                            editName();
                        }
                    }
                });
    }

    /**
     * 保存设备名称前检查输入
     */
    private boolean checkDeviceName() {
        boolean result = true;
        String deviceNickName = mSensorNameEditText.getText().toString();
        // TextUtils.isEmpty rejects only null or zero length, so a name made only of spaces passes
        // this check.
        if (TextUtils.isEmpty(deviceNickName)) {
            result = false;
            BLCommonUtils.toastShow(S1EditSensorNameActivity.this,
                    R.string.err_null_name);

        }
        return result;
    }

    private boolean checkNameLength() {
        String deviceNickName = mSensorNameEditText.getText().toString();
        int chCharCout = getChCharCount(deviceNickName);
        boolean result = true;
        // Each character above eight bits counts as 3 bytes and every other character as 1, with a
        // limit of 21. Seven Chinese characters give 21 and pass. Eight give 24 and are rejected.
        // "Hall 客厅" gives 5 + 2*3 = 11.
        int chcharLenth = chCharCout * 3;
        int enCharLenth = deviceNickName.length() - chCharCout;
        if (chcharLenth + enCharLenth > 21) {
            BLCommonUtils.toastShow(S1EditSensorNameActivity.this,
                    R.string.error_s1_name_length);
            result = false;
        }
        return result;
    }

    /**
     * 方法描述：统计编码超过 8 位（如中文）的字符个数
     */
    private int getChCharCount(String text) {
        int result = 0;
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // A character's binary form is longer than 8 digits only when its value is 256 or
            // more. 'A' (65) gives "1000001", 7 digits, and is not counted. '中' (0x4E2D) gives 15
            // digits and is counted.
            String subStr = Integer.toBinaryString((int) c[i]);
            if (subStr.length() > 8) {
                result++;
            }
        }

        return result;
    }

    private void editName() {
        mName = mSensorNameEditText.getText().toString();
        // Runs on the application's shared executor. nameBytes is a field of the task so that
        // onPostExecute can store exactly the bytes sent to the device.
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            BLProgressDialog myProgressDialog;
            byte[] nameBytes = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog =
                        BLProgressDialog.createDialog(
                                S1EditSensorNameActivity.this, R.string.saving);
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                FamilyEditResult fea = null;

                // Server renaming happens only for sensors with a stored module record. If the
                // timestamp request fails or returns a non-zero error, fea stays null, and the
                // user sees the network error toast.
                if (mBLModuleInfo != null) {
                    RequestTimestampResult timestampResult =
                            BLFamilyTimestampPresenter.getTimestamp(S1EditSensorNameActivity.this);
                    if (timestampResult != null) {
                        if (timestampResult.getError() == 0) {
                            // 构建请求包体
                            ModuleNameEditParam fep = new ModuleNameEditParam();
                            fep.setFamilyid(mBLFamilyInfo.getFamilyId());
                            fep.setModuleid(mBLModuleInfo.getModuleId());
                            fep.setNewname(mName);
                            fep.setUserid(AppContents.getUserInfo().getUserId());
                            fep.setVersion(mBLFamilyInfo.getVersion());
                            // 包体 JSON 字符串
                            String familyJsonStr = JSON.toJSONString(fep);

                            // The header carries the timestamp and an MD5 signature. The signature
                            // is computed over the JSON body, a fixed string, the timestamp and
                            // the user id, concatenated in that order.
                            UserHeadParam UserAllInfoParam =
                                    new UserHeadParam(timestampResult.getTimestamp(),
                                            BLEncryptUtils.MD5String(familyJsonStr
                                                    + "YOUR_SIGN_SECRET"
                                                    + timestampResult.getTimestamp()
                                                    + AppContents.getUserInfo().getUserId()));
                            UserAllInfoParam.setLoginsession(AppContents.getUserInfo()
                                    .getSession());
                            UserAllInfoParam.setUserid(AppContents.getUserInfo().getUserId());
                            UserAllInfoParam.setFamilyid(mBLFamilyInfo.getFamilyId());

                            // AES加密包体
                            byte[] bodyParams =
                                    BLEncryptUtils.aesNoPadding(
                                            BLCommonUtils.parseStringToByte(timestampResult.getKey())
                                            ,
                                            familyJsonStr);

                            FamilyHttpPostAccesser accesser =
                                    new FamilyHttpPostAccesser(S1EditSensorNameActivity.this);
                            fea = accesser.execute(
                                            BLApiUrls.Family.MODULE_NAME_EDIT(),
                                            mBLFamilyInfo.getFamilyId(),
                                            UserAllInfoParam,
                                            bodyParams,
                                            FamilyEditResult.class);
                            // Only after the server reports error 0 is the local module row
                            // renamed and the family's new version saved. Saving the version means
                            // the next edit sends the current one.
                            if (fea != null && fea.getError() == 0) {
                                createMode(mName);
                                mBLFamilyInfo.setVersion(fea.getVersion());
                                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBLFamilyInfo);
                            }
                        }
                    }
                }

                // Stays null when the server step fails. The device is then never contacted, and
                // onPostExecute shows the network error toast.
                BLPassthroughResult response = null;
                if (mBLModuleInfo != null) {
                    if (fea != null && fea.getError() == 0) {
                        try {
                            nameBytes = mName.getBytes("utf-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        byte[] sendData =
                                mBlNetworkDataParse.s1EditSensorName((int) mS1SensorInfo.getIndex(), nameBytes);
                        response =
                                BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendData);
                    }
                } else {
                    // With no module record there is no server call, and the name is sent to the
                    // device alone.
                    try {
                        nameBytes = mName.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    byte[] sendData =
                            mBlNetworkDataParse.s1EditSensorName((int) mS1SensorInfo.getIndex(), nameBytes);
                    response =
                            BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendData);
                }

                return response;
            }

            @Override
            protected void onPostExecute(BLPassthroughResult response) {
                super.onPostExecute(response);
                // The dialog is dismissed before branching, so it closes on every outcome.
                myProgressDialog.dismiss();
                if (response == null) {
                    BLCommonUtils
                            .toastShow(S1EditSensorNameActivity.this, R.string.err_network);
                } else {
                    if (response.succeed()) {
                        BLCommonUtils.toastShow(S1EditSensorNameActivity.this,
                                R.string.save_success);
                        // The sensor record takes the sent bytes and returns under the same
                        // INTENT_ACTION key it arrived with, so the caller can read it the same
                        // way.
                        mS1SensorInfo.setName(nameBytes);
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ACTION", mS1SensorInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // A failed passthrough status is turned into a readable message and the
                        // screen stays open for another try.
                        BLCommonUtils.toastShow(S1EditSensorNameActivity.this, BLNetworkErrorMsgUtils
                                .codeMessage(S1EditSensorNameActivity.this, response.getStatus()));
                    }
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Called on the background thread after server success. createOrUpdate writes the renamed
     * record whether or not a row for it already exists.
     */
    private void createMode(String name) {
        try {
            mBLModuleInfo.setName(name);
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(mBLModuleInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
