/*
 * Shows the settings of one sub-sensor of a gateway device and changes them by sending passthrough
 * commands to that device. The screen lets the user toggle the away and at-home arming flags, pick
 * a state-change delay, open name editing, module binding and more-info screens, and delete the
 * sensor. onCreate reads the sensor and its gateway from the starting intent. It then queries the
 * current delay and draws the views from mS1SensorInfo. Each device command runs in an AsyncTask
 * behind a progress dialog, and on success its reply updates mS1SensorInfo or a label. Deleting
 * first checks the device's IFTTT tasks against the cloud, then removes any bound family module,
 * and only then tells the device to drop the sensor.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorDelayInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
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
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLAesHttpAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleDeleteParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1GetIftttInfoParam;
import cn.com.fennetec.smartplus.http.data.S1GetIftttInfoResult;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

public class S1SensorInfoActivity extends TitleActivity {

    private RelativeLayout mSensorNameLayout;// 设备名
    private TextView mSensorNameView;// 设备名
    private LinearLayout mWarningLayout;// 警戒设置
    private ImageView mBtnOutHomeWarning;
    private ImageView mBtnAtHomeWarning;
    private RelativeLayout mSetSensorStateChangeDelayLayout;// 状态切换延时
    private TextView mSensorStateChangeDelayView;// 状态切换延时
    private RelativeLayout mDeviceInfoLayout;// 用一键管理
    private RelativeLayout mMoreInfoLayout;// 更多信息
    private Button mDeleteButton;// 删除
    private BLNetWorkDataParser mBlNetworkDataParse;
    /**
     * Sensor being shown, read from the "INTENT_ACTION" extra. It is replaced when a child screen
     * returns a new copy, its protect value changes after each arming command, and back() hands it
     * to the caller.
     */
    private S1SensorInfo mS1SensorInfo;
    /**
     * Gateway device the sensor belongs to. Its did addresses every passthrough command and the
     * module lookup.
     */
    private BLDeviceInfo mDeviceInfo;
    /**
     * Labels for the delay choices. The list dialog's item index is reused as the index into this
     * array when showing the value just set.
     */
    private String[] mDelayArray;// 状态切换延时的数组
    /**
     * Set by GetIftttInfoTask when any downloaded IFTTT task lists this sensor. Nothing shown here
     * resets it to false, so after one positive match every later delete attempt asks for
     * confirmation again.
     */
    private boolean isExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_sensor_info_layout);
        setBackWhiteVisible();
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        // Both extras are read before any view or task uses them. queryDelay and the listeners
        // dereference these two objects without null checks.
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mDelayArray = getResources().getStringArray(R.array.s1_sensor_state_change_delay_array);
        findView();
        setListener();
        // The delay query starts before initView draws the sensor. Its result lands later on the
        // main thread and overwrites the delay label.
        queryDelay();
        initView();
    }

    /**
     * Binds the widgets of s1_sensor_info_layout. This must run before setListener and initView,
     * which use every field it sets.
     */
    private void findView() {
        mSensorNameLayout = (RelativeLayout) findViewById(R.id.sensor_name_layout);
        mSensorNameView = (TextView) findViewById(R.id.sensor_name_view);
        mWarningLayout = (LinearLayout) findViewById(R.id.warning_layout);
        mBtnOutHomeWarning = (ImageView) findViewById(R.id.btn_out_home_warning);
        mBtnAtHomeWarning = (ImageView) findViewById(R.id.btn_at_home_warning);
        mSetSensorStateChangeDelayLayout = (RelativeLayout) findViewById(R.id.state_change_delay_layout);
        mSensorStateChangeDelayView = (TextView) findViewById(R.id.state_change_delay_view);
        mMoreInfoLayout = (RelativeLayout) findViewById(R.id.more_info_layout);
        mDeviceInfoLayout = (RelativeLayout) findViewById(R.id.device_info_layout);
        mDeleteButton = (Button) findViewById(R.id.btn_delete);
    }

    private void setListener() {
        // Opens name editing with request code 1. The edited sensor comes back through
        // onActivityResult.
        mSensorNameLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ACTION", mS1SensorInfo);
                intent.setClass(S1SensorInfoActivity.this, S1EditSensorNameActivity.class);
                S1SensorInfoActivity.this.startActivityForResult(intent, 1);
            }
        });

        // 外出警戒设置
        mBtnOutHomeWarning.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Protect is read as two flags: 2 means away armed, 1 means at-home armed, and 3
                // means both, as initView shows. Tapping this switch maps the current value as
                // follows: 3 or 2 sends 0, 1 sends 3, and anything else sends 2.
                if (mS1SensorInfo != null) {
                    if (mS1SensorInfo.getProtect() == 3) {
                        setProtect(mS1SensorInfo.getIndex(), 0);
                    } else if (mS1SensorInfo.getProtect() == 2) {
                        setProtect(mS1SensorInfo.getIndex(), 0);
                    } else if (mS1SensorInfo.getProtect() == 1) {
                        setProtect(mS1SensorInfo.getIndex(), 3);
                    } else {
                        setProtect(mS1SensorInfo.getIndex(), 2);
                    }
                }
            }
        });

        // 在家警戒设置
        mBtnAtHomeWarning.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Tapping the at-home switch maps the current value as follows: 3 sends 2, 1 sends
                // 0, 2 sends 3, and anything else (for example 0) sends 3. The screen changes only
                // after the device replies, in setProtect.
                if (mS1SensorInfo != null) {
                    if (mS1SensorInfo.getProtect() == 3) {
                        setProtect(mS1SensorInfo.getIndex(), 2);
                    } else if (mS1SensorInfo.getProtect() == 1) {
                        setProtect(mS1SensorInfo.getIndex(), 0);
                    } else if (mS1SensorInfo.getProtect() == 2) {
                        setProtect(mS1SensorInfo.getIndex(), 3);
                    } else {
                        setProtect(mS1SensorInfo.getIndex(), 3);
                    }
                }
            }
        });

        // 状态切换延时
        mSetSensorStateChangeDelayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(S1SensorInfoActivity.this, getString(R.string.please_choose), mDelayArray,
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int whichButton) {
                                // 0:30S 1:6分钟
                                int[] delays = new int[4];
                                // The delays array has one slot for each sub-sensor position, and
                                // only positions whose getMaster() is 1 get a value; other slots
                                // stay 0. Example: with two subs where only index 1 is master and
                                // the second option picked, the array becomes {0, 360, 0, 0}. The
                                // fixed length of 4 means a sub list longer than four would index
                                // past the end if a later entry is master.
                                for (int i = 0; i < mS1SensorInfo.getSub().size(); i++) {
                                    if (((S1SubSensorInfo) mS1SensorInfo.getSub().get(i)).getMaster() == 1) {
                                        if (whichButton == 0) {
                                            delays[i] = 30;
                                        } else {
                                            delays[i] = 360;
                                        }
                                    }
                                }
                                // The index is cast to int for the parser. The encoded command is
                                // sent by setDelay, which also receives the chosen item so it can
                                // show its label once the device accepts the command.
                                byte[] data = mBlNetworkDataParse.s1SetSensorDelay((int) mS1SensorInfo.getIndex(),
                                        delays);
                                setDelay(data, whichButton);
                            }
                        });
            }
        });

        // 用一键管理
        mDeviceInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Looks up a family module already bound to this sensor, keyed by the gateway did
                // and the sensor index as a string. If the query fails, the exception is only
                // logged and the add-module screen opens as if no module were bound.
                BLModuleInfo blModuleInfo = null;
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    blModuleInfo = blModuleInfoDao.queryModuleInfoByDeviceId(mDeviceInfo.getDid(),
                            String.valueOf(mS1SensorInfo.getIndex()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(S1SensorInfoActivity.this, S1AddModuleActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                if (blModuleInfo != null) {
                    intent.putExtra("INTENT_MODULE", blModuleInfo);
                }
                // The sensor object travels under "INTENT_INDEX" here, while every other screen
                // receives it as "INTENT_ACTION".
                intent.putExtra("INTENT_INDEX", mS1SensorInfo);
                startActivity(intent);
            }
        });

        // 更多信息
        mMoreInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mS1SensorInfo);
                intent.setClass(S1SensorInfoActivity.this, S1SensorMoreInfoActivity.class);
                startActivity(intent);
            }
        });

        mDeleteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                checkIsIftttContainsThisSensor();
            }
        });
    }

    /**
     * Starts the delete flow. The actual delete runs only from GetIftttInfoTask.onPostExecute,
     * either directly or after the user confirms.
     */
    private void checkIsIftttContainsThisSensor() {
        new GetIftttInfoTask().execute();// 获取ifttt信息 判断该传感器是否被ifttt所引用
    }
    /**
     * Downloads the device's IFTTT task list, then fetches each task's sensor list from the cloud
     * to see whether this sensor appears in any of them. The passthrough result it returns doubles
     * as the success signal for the whole check.
     */
    private class GetIftttInfoTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog myProgressDialog;

        @Override
        public void onPreExecute() {
            myProgressDialog = BLProgressDialog.createDialog(S1SensorInfoActivity.this, R.string.str_loading);
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // Asks the device for its IFTTT task records. Only a successful reply with a parsable
            // list leads to any cloud lookups; otherwise the raw result is returned as is.
            byte[] refreshData = mBlNetworkDataParse.s1GetIfttt();
            BLPassthroughResult resultData = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, refreshData);
            if (resultData != null && resultData.succeed()) {
                ArrayList<S1IFTTT> s1iftttList = mBlNetworkDataParse.s1ParseIftttList(resultData.getData());
                if (s1iftttList != null) {
                    for (int i = 0; i < s1iftttList.size(); i++) {
                        S1GetIftttInfoParam headerParam = new S1GetIftttInfoParam(S1SensorInfoActivity.this);
                        // Each task id is sent to the cloud as a hex string in the request header,
                        // one HTTP request per task.
                        headerParam.setTaskid(BLCommonUtils.bytesToHexString(s1iftttList.get(i).getId()));
                        BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(S1SensorInfoActivity.this);
                        S1GetIftttInfoResult s1GetIftttInfoResult = mBlAesHttpAccessor
                                .execute(BLCommonUtils.getDistrictUrl("http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/downapp"),
                                        headerParam, null, S1GetIftttInfoResult.class);
                        if (s1GetIftttInfoResult != null && s1GetIftttInfoResult.getCode() == 200) {
                            S1CloudIftttInfo iftttInfo = s1GetIftttInfoResult.getData();
                            if (iftttInfo != null) {
                                for (S1IftttSensorInfo s1IftttSensorInfo : iftttInfo.getSensorList()) {
                                    // A sensor matches when its product, device and vendor ids are
                                    // all equal. The break leaves only this inner loop, so the
                                    // outer loop keeps querying the remaining tasks even after a
                                    // match.
                                    if (s1IftttSensorInfo.getProduct_id() == mS1SensorInfo.getProduct_id()
                                            && s1IftttSensorInfo.getDevice_id() == mS1SensorInfo.getDevice_id()
                                            && s1IftttSensorInfo.getVendor_id() == mS1SensorInfo.getVendor_id()) {
                                        isExist = true; //说明该传感器存在于ifttt中
                                        break;
                                    }
                                }
                            }
                        } else if (i == s1iftttList.size() - 1) {
                            resultData = null;
                            break;
                        }
                    }
                }
            }
            return resultData;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();
            // A match takes priority over the result status. The user is warned and must confirm
            // before the sensor is deleted anyway, and cancelling does nothing.
            if (isExist) {
                BLAlert.showDilog(S1SensorInfoActivity.this, 0, R.string.error_delete_sensor, R.string.str_common_sure,
                        R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                deleteSensor();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else {
                if (result == null) {
                    // 网络异常
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.err_network);
                } else if (!result.succeed()) {
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(S1SensorInfoActivity.this, result.getStatus()));
                } else {
                    deleteSensor();
                }
            }
        }
    }
    /**
     * Deletes the sensor in two stages: first the bound family module, if any, through the cloud
     * and the local database, then the sensor itself on the device. The device step runs only when
     * there was no module or the cloud confirmed removing it.
     */
    private void deleteSensor() {
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog(S1SensorInfoActivity.this, R.string.str_loading);
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                BLModuleInfo blModuleInfo = null;
                FamilyEditResult familyEditResult = null;
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    blModuleInfo = blModuleInfoDao.queryModuleInfoByDeviceId(mDeviceInfo.getDid(),
                            String.valueOf(mS1SensorInfo.getIndex()));
                    if (blModuleInfo != null) {
                        // The module delete is signed with a fresh server timestamp. Its key
                        // encrypts the JSON body, and a non-zero error skips the cloud call
                        // entirely.
                        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                                .getTimestamp(S1SensorInfoActivity.this);
                        if (timestampResult != null && timestampResult.getError() == 0) {
                            ModuleDeleteParam param = new ModuleDeleteParam();
                            param.setUserid(AppContents.getUserInfo().getUserId());
                            param.setFamilyid(blModuleInfo.getFamilyId());
                            param.setModuleid(blModuleInfo.getModuleId());
                            // The family version comes from the shared
                            // HomePageActivity.mBlFamilyInfo and is updated below from the
                            // server's reply, so later family edits carry the new version.
                            param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());
                            String json = JSON.toJSONString(param);
                            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                            // The header signature is the MD5 of the JSON body, a fixed client
                            // string, the timestamp and the user id concatenated in that order.
                            // The server response is decoded as FamilyEditResult.
                            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                                    BLEncryptUtils.MD5String(json + "CLIENT_KEY_PLACEHOLDER"
                                            + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                            baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(S1SensorInfoActivity.this);
                            familyEditResult = httpAccessor.execute(
                                    BLApiUrls.Family.DELETE_MODULE(), blModuleInfo.getFamilyId(), baseHeadParam,
                                    loginBytes, FamilyEditResult.class);
                            if (familyEditResult != null && familyEditResult.getError() == 0) {
                                // Only after the cloud confirms is the local module row removed
                                // and the new family version saved through the family manager.
                                blModuleInfoDao.deleteModule(blModuleInfo);
                                HomePageActivity.mBlFamilyInfo.setVersion(familyEditResult.getVersion());
                                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
                                        HomePageActivity.mBlFamilyInfo);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                BLPassthroughResult passthroughResult = null;
                // If a module existed but its cloud delete failed or threw, passthroughResult
                // stays null and the user sees a network error, while the sensor remains on the
                // device.
                if (blModuleInfo == null
                        || (familyEditResult != null && familyEditResult.getError() == 0)) {
                    // The delete command is rebuilt and sent up to three times, stopping at the
                    // first reply that reports success. After three failures the last reply, or
                    // null, is returned.
                    for (int i = 0; i < 3; i++) {
                        passthroughResult = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null,
                                mBlNetworkDataParse.s1DeleteOldSensor(mS1SensorInfo.getIndex()));
                        if (passthroughResult != null && passthroughResult.succeed()) {
                            break;
                        }
                    }
                }
                return passthroughResult;
            }

            @Override
            protected void onPostExecute(BLPassthroughResult passResponse) {
                super.onPostExecute(passResponse);

                if (passResponse == null) {
                    // 网络异常
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.err_network);
                } else {
                    // After a successful delete this screen is finished and the S1 home screen is
                    // started, rather than returning a result to the caller.
                    if (passResponse.succeed()) {
                        Intent intent = new Intent();
                        intent.setClass(S1SensorInfoActivity.this, S1HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        BLCommonUtils.toastShow(S1SensorInfoActivity.this,
                                BLNetworkErrorMsgUtils.codeMessage(S1SensorInfoActivity.this, passResponse.getStatus()));
                    }
                }

                myProgressDialog.dismiss();
            }

        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Sends an already encoded delay command. On success it shows mDelayArray[item], so item must
     * be a valid index into that array, which holds because it is the list dialog's own choice
     * index.
     */
    private void setDelay(final byte[] data, final int item) {
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog(S1SensorInfoActivity.this, R.string.str_loading);
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
            }

            @Override
            protected void onPostExecute(BLPassthroughResult passResponse) {
                super.onPostExecute(passResponse);

                if (passResponse == null) {
                    // 网络异常
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.err_network);
                } else {
                    if (passResponse.succeed()) {
                        BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.set_success);
                        mSensorStateChangeDelayView.setText(mDelayArray[item]);
                    } else {
                        BLCommonUtils.toastShow(S1SensorInfoActivity.this,
                                BLNetworkErrorMsgUtils.codeMessage(S1SensorInfoActivity.this, passResponse.getStatus()));
                    }
                }
                myProgressDialog.dismiss();
            }

        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Reads the per-sub delay values for this sensor index and shows the value of the master sub.
     * If several subs are master, the last one in the list sets the label.
     */
    private void queryDelay() {
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog(S1SensorInfoActivity.this, R.string.str_loading);
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {

                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null,
                        mBlNetworkDataParse.s1QuerySensorDelayInfo((int) mS1SensorInfo.getIndex()));
            }

            @Override
            protected void onPostExecute(BLPassthroughResult passResponse) {
                super.onPostExecute(passResponse);

                if (passResponse == null) {
                    // 网络异常
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.err_network);
                } else {
                    if (passResponse.succeed()) {
                        S1SensorDelayInfo info = mBlNetworkDataParse.s1SensorDelayParse(passResponse.getData());
                        if (info != null) {
                            for (int i = 0; i < mS1SensorInfo.getSub().size(); i++) {
                                if (((S1SubSensorInfo) mS1SensorInfo.getSub().get(i)).getMaster() == 1) {
                                    // The delay is in seconds and is shown in whole minutes when
                                    // it divides evenly by 60. Example: 30 gives 30 % 60 = 30, so
                                    // the seconds format shows 30, while 360 gives the minute
                                    // format with 360 / 60 = 6.
                                    int delay = info.getDelays()[i];
                                    if (delay % 60 != 0) {
                                        mSensorStateChangeDelayView.setText(
                                                String.format(getString(R.string.format_second), delay));
                                    } else {
                                        mSensorStateChangeDelayView.setText(
                                                String.format(getString(R.string.format_minute), delay / 60));
                                    }
                                }
                            }
                        }
                    } else {
                        BLCommonUtils.toastShow(S1SensorInfoActivity.this,
                                BLNetworkErrorMsgUtils.codeMessage(S1SensorInfoActivity.this, passResponse.getStatus()));
                    }
                }
                myProgressDialog.dismiss();
            }

        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:// 修改设备名称
                    mS1SensorInfo = (S1SensorInfo) data.getSerializableExtra("INTENT_ACTION");
                    break;
                case 2:
                    mS1SensorInfo = (S1SensorInfo) data.getSerializableExtra("INTENT_ACTION");
                    break;
            }
            initView();
        }
    }

    @Override
    public void back() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ACTION", mS1SensorInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }

    /**
     * Sends the new protect value for the sensor at this index. The screen is updated from the
     * value the device reports back, not from the value requested.
     */
    private void setProtect(final long index, final int protect) {
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog(S1SensorInfoActivity.this, R.string.str_loading);
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {

                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null,
                        mBlNetworkDataParse.s1SetSensorProtect((int) index, protect));
            }

            @Override
            protected void onPostExecute(BLPassthroughResult passResponse) {
                super.onPostExecute(passResponse);

                if (passResponse == null) {
                    // 网络异常
                    BLCommonUtils.toastShow(S1SensorInfoActivity.this, R.string.err_network);
                } else {
                    if (passResponse.succeed()) {
                        // The device's reply is parsed, and its attr becomes the new protect value
                        // before redrawing. If the reply cannot be parsed, the success dialog
                        // closes with no visible change.
                        S1SensorProtect s1SensorProtect = mBlNetworkDataParse.s1ParseSensorProtect(passResponse.getData());
                        if(s1SensorProtect != null){
                            mS1SensorInfo.setProtect(s1SensorProtect.getAttr());
                            initView();
                        }
                    } else {
                        BLCommonUtils.toastShow(S1SensorInfoActivity.this,
                                BLNetworkErrorMsgUtils.codeMessage(S1SensorInfoActivity.this, passResponse.getStatus()));
                    }
                }
                myProgressDialog.dismiss();
            }

        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Redraws the screen from mS1SensorInfo and does nothing if it is null. Row visibility depends
     * on the product id, and the two warning switches reflect the protect flags.
     */
    private void initView() {
        if (mS1SensorInfo != null) {

            // The delay row is shown only for product ids 33 and 35 and is hidden for every other
            // product.
            if (mS1SensorInfo.getProduct_id() == 33L
                    || mS1SensorInfo.getProduct_id() == 35L) {
                mSetSensorStateChangeDelayLayout.setVisibility(View.VISIBLE);
            } else {
                mSetSensorStateChangeDelayLayout.setVisibility(View.GONE);
            }
            // For product ids 145 and 81 the arming switches and the more-info row are hidden.
            // Nothing in this method shows them again.
            if (mS1SensorInfo.getProduct_id() == 145L
                    || mS1SensorInfo.getProduct_id() == 81L) {
                mWarningLayout.setVisibility(View.GONE);
                mMoreInfoLayout.setVisibility(View.GONE);
            } else {
                if (mS1SensorInfo.getProtect() == 2 || mS1SensorInfo.getProtect() == 3) {
                    mBtnOutHomeWarning.setBackgroundResource(R.drawable.switch_on);
                } else {
                    mBtnOutHomeWarning.setBackgroundResource(R.drawable.switch_off);
                }
                if (mS1SensorInfo.getProtect() == 1 || mS1SensorInfo.getProtect() == 3) {
                    mBtnAtHomeWarning.setBackgroundResource(R.drawable.switch_on);
                } else {
                    mBtnAtHomeWarning.setBackgroundResource(R.drawable.switch_off);
                }
            }

            try {
                // The name is stored as raw bytes and decoded as UTF-8. The same string fills the
                // white title and the name row.
                String name = new String(mS1SensorInfo.getName(), "utf-8");
                setTitle(name, getResources().getColor(R.color.bl_white));
                mSensorNameView.setText(name);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
