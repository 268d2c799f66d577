/*
 * Lets the user create or edit one sensor-triggered automation task for a device: pick trigger
 * conditions, an optional active time window with weekdays, and the commands or scenes to run. The
 * task lives in mIfttt, which onCreate loads or builds and the picker screens return in replaced
 * form; initView then redraws every summary label from it. Saving first uploads the task as JSON
 * to the cloud. The id the cloud returns is then sent to the device in a passthrough packet. The
 * device's install status is polled once a second until it stops reporting 1.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLAesHttpAccessor;
import cn.com.fennetec.smartplus.http.data.S1AddIftttParam;
import cn.com.fennetec.smartplus.http.data.S1AddIftttResult;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandDevicelInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandSceneInfo;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1UpdateIftttParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 添加IFTTT
 * <p>IFTTT Create</p>
 *
 */
public class S1AddIFTTTActivity extends TitleActivity {

    /**
     * Upper bound compared against mIftttCount on save; at 16 or more existing tasks, saving is
     * refused.
     */
    public static final int MAX_IFFF_COUNT = 16;

    private BLDeviceInfo mDeviceInfo;//设备的类
    private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<>();//所有的Sensor设备列表
    /**
     * The task being built or edited; picker screens receive it and hand back a modified copy, so
     * this reference is replaced rather than mutated by them.
     */
    private S1CloudIftttInfo mIfttt;

    private LinearLayout mSetEnviromentLayout;
    private LinearLayout mSetTimerLayout;

    private TextView mEnviromentText;
    private TextView mExectueTimeText;
    private TextView mNextDayText;
    private TextView mExectueWeekText;
    private TextView mDelayTimeText;

    private BLNetWorkDataParser mBlNetworkDataParse;
    /**
     * Device-side task record passed in by the caller; the edit path reads its slot index and its
     * id bytes, which are hex-encoded as the md5 parameter.
     */
    private S1IFTTT mS1IFTTT;

    private ArrayList<String> mS1SelectedValueNameList;

    /**
     * Number of tasks the caller already has, read from INTENT_INDEX and defaulting to 0 when
     * absent.
     */
    private int mIftttCount;

    private S1SensorUnit mS1DowLoadSensorUnit;

    /**
     * Chooses between the upload task (true) and the modify task (false) when saving; set from
     * whether INTENT_ACTION was supplied.
     */
    private boolean mAddNewIfttt = true;

    /**
     * Weekday names indexed in the same order as the flag array that getweeks receives.
     */
    private String[] mWeeksDay;

    private LinearLayout mSetOrderLayout;

    private TextView mOrderText;

    /**
     * The device info must be read before initAddIfttt, because the default times are derived from
     * the device's time difference. INTENT_OBJECT must hold a sensor collection, since
     * ArrayList.addAll rejects null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_add_ifttt_layout);
        setTitle(R.string.ifttt, getResources().getColor(R.color.bl_white));

        setBackWhiteVisible();

        mS1DowLoadSensorUnit = new S1SensorUnit(this);

        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = (BLDeviceInfo) getIntent()
                .getSerializableExtra("INTENT_DEVICE");
        mS1SensorInfoList.addAll((Collection<S1SensorInfo>) getIntent()
                .getSerializableExtra("INTENT_OBJECT"));
        mIftttCount = getIntent().getIntExtra("INTENT_INDEX", 0);

        //假如为null，为添加新的任务，否则为修改已存在的任务
        if (getIntent().getSerializableExtra("INTENT_ACTION") == null) {
            initAddIfttt();
            mAddNewIfttt = true;
        } else {
            mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
            mAddNewIfttt = false;
        }

        mS1IFTTT = (S1IFTTT) getIntent().getSerializableExtra("IFTTT");

        mWeeksDay = getResources().getStringArray(R.array.week_array);

        findView();

        setListener();
    }


    /**
     * Builds an empty task whose start and end both equal midnight shifted by the device time
     * difference, taking array slots 3 and 4 as hour and minute. initView subtracts the same
     * difference when displaying, so a new task first shows 00:00 - 00:00.
     */
    private void initAddIfttt() {
        mIfttt = new S1CloudIftttInfo();
        long time = BLDateUtils.dateToMillis(0, 0, 0) + mDeviceInfo.getTimeDiff();
        int[] timeArray = BLDateUtils.millsToDateArray(time);
        mIfttt.setStartTimerHour(timeArray[3]);
        mIfttt.setStartTimerMin(timeArray[4]);

        mIfttt.setEndTimerHour(timeArray[3]);
        mIfttt.setEndTimerMin(timeArray[4]);
    }

    private void findView() {
        mSetEnviromentLayout = (LinearLayout) findViewById(R.id.set_environment_layout);
        mSetTimerLayout = (LinearLayout) findViewById(R.id.set_time_layout);
        mSetOrderLayout = (LinearLayout) findViewById(R.id.set_command_layout);

        mEnviromentText = (TextView) findViewById(R.id.environment_value);
        mExectueTimeText = (TextView) findViewById(R.id.exectue_time);
        mNextDayText = (TextView) findViewById(R.id.the_next_day_view);
        mExectueWeekText = (TextView) findViewById(R.id.exectue_week);

        mDelayTimeText = (TextView) findViewById(R.id.delay_time);
        mOrderText = (TextView) findViewById(R.id.command);
    }

    /**
     * Each row opens a picker with the current task and a distinct request code: 0 for the
     * trigger, 2 for the time window, 3 for the commands. onActivityResult matches on these codes.
     */
    private void setListener() {

        mSetEnviromentLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_OBJECT", mS1SensorInfoList);
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.setClass(S1AddIFTTTActivity.this, S1SelectTriggerActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        mSetTimerLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.setClass(S1AddIFTTTActivity.this, S1SelectTimeActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        mSetOrderLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);

                intent.setClass(S1AddIFTTTActivity.this, S1SelectDeviceActivity.class);
                startActivityForResult(intent, 3);
            }
        });


        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Checks run in order: task-count limit, at least one trigger sensor, then at
                // least one device or scene command. Only the first failing rule is reported. The
                // count limit applies to edits as well as new tasks.
                if (mIftttCount >= MAX_IFFF_COUNT) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.error_s1_max_time_list);
                } else if (mIfttt.getSensorList().isEmpty()) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_select_enviromental_param);
                } else if (mIfttt.getCommandInfo().getDeviceCommandList().isEmpty()
                        && mIfttt.getCommandInfo().getSceneCommandList().isEmpty()) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.please_set_order);
                } else {

                    // Both tasks run on a background thread and read mIfttt there, so the task
                    // should not be changed while the progress dialog is shown.
                    if (mAddNewIfttt) {
                        new SaveS1ToCloudeIftttTask().execute();
                    } else {
                        new EditS1ToCloudeIftttTask().execute();
                    }
                }

            }
        });
    }

    /**
     * Any picker that returns RESULT_OK replaces the whole task with its INTENT_ACTION extra.
     * initView runs even on cancel so the labels are redrawn from whatever task is current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 0 || requestCode == 2 || requestCode == 3) {
                mIfttt = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                mS1SelectedValueNameList = (ArrayList<String>) data.getSerializableExtra("INTENT_S1_IF_VALUE");
            }
        }
        initView();
    }

    /**
     * Replaces the task only when the new intent carries one, so an intent without INTENT_ACTION
     * just refreshes the labels.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        S1CloudIftttInfo ifttt = (S1CloudIftttInfo) intent.getSerializableExtra("INTENT_ACTION");
        if (ifttt != null) {
            mIfttt = ifttt;
        }
        initView();
    }

    /**
     * Redraws on every return to the screen; initView rebuilds all labels from mIfttt, so repeated
     * calls just repeat the same work.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    /**
     * Fills four summaries from mIfttt: trigger conditions, time window with weekdays, keep
     * duration, and command names. Each list is joined with commas, and the last comma is cut off.
     */
    private void initView() {
        List<S1IftttSensorInfo> mSensorList = mIfttt.getSensorList();

        StringBuffer ifValue = new StringBuffer();
        for (S1IftttSensorInfo s1IftttSensorInfo : mSensorList) {
            // Entries with sensor value 0x40 skip the cloud lookup and show the caution label; all
            // others need the sensor's cloud description to be named.
            if (s1IftttSensorInfo.getSensor() != 0x40) {
                S1SensorInfo s1SensorInfo = new S1SensorInfo();
                s1SensorInfo.setDevice_id(s1IftttSensorInfo.getDevice_id());
                s1SensorInfo.setVendor_id(s1IftttSensorInfo.getVendor_id());
                s1SensorInfo.setProduct_id(s1IftttSensorInfo.getProduct_id());

                mS1DowLoadSensorUnit.getS1CloudSensorInfo(s1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {

                    @Override
                    public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                        if (s1CloudSensorInfo != null) {
                            // Combines the stored integer and decimal parts into one number; for
                            // example, integer 25 and decimal 3 give 253, which is passed on to
                            // getSensorState.
                            int value = s1IftttSensorInfo.getInteger() * 10 + s1IftttSensorInfo.getDecimal();
                            String name = mS1DowLoadSensorUnit.getSensroName(
                                    s1SensorInfo, mS1SensorInfoList)
                                    + " "
                                    + mS1DowLoadSensorUnit.getSensorState(
                                    s1CloudSensorInfo.getSensor(), value, s1IftttSensorInfo.getSensor(), mS1DowLoadSensorUnit.getSensorIndex(
                                            s1SensorInfo, mS1SensorInfoList));
                            ifValue.append(name + ",");
                            // Lookups share one buffer and each rewrites the label, so the text is
                            // complete whether onLoad runs immediately or after the loop. Names
                            // may appear in completion order, and an entry whose cloud info comes
                            // back null is left out.
                            mEnviromentText.setText(ifValue.toString().contains(",") ? ifValue.toString().substring(0, ifValue.toString().lastIndexOf(",")) : ifValue.toString());
                        }
                    }
                });
            } else {
                ifValue.append(getString(R.string.caution) + ",");
            }
        }
        // Cuts off the trailing separator; an empty buffer contains no comma and is shown as is.
        mEnviromentText.setText(ifValue.toString().contains(",") ? ifValue
                .toString()
                .substring(0, ifValue.toString().lastIndexOf(",")) : ifValue.toString());

        // The time window is shown only when timer enable equals 1; any other value hides the
        // time, weekday and next-day labels.
        if (mIfttt.getTimerEnable() == 1) {
            mExectueTimeText.setVisibility(View.VISIBLE);
            mExectueWeekText.setVisibility(View.VISIBLE);

            long startTime = BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0);
            // Stored times carry the device time difference added by initAddIfttt, so subtracting
            // it converts them back for display.
            long onTime = startTime - mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mIfttt.getEndTimerHour(), mIfttt.getEndTimerMin(), 0);
            long offTime = endTime - mDeviceInfo.getTimeDiff();

            int[] timer1 = BLDateUtils.millsToDateArray(onTime);
            int[] timer2 = BLDateUtils.millsToDateArray(offTime);

            int timeStart_hour = timer1[3];
            int timeStart_min = timer1[4];

            int timeEnd_hour = timer2[3];
            int timeEnd_min = timer2[4];
            mExectueTimeText.setText(formatTime(timeStart_hour, timeStart_min, timeEnd_hour, timeEnd_min));

            // A window whose start is not earlier than its end, in minutes since midnight, crosses
            // midnight. For example, 22:00 - 06:00 gives 1320 >= 360, so the next-day label is
            // shown; equal start and end also count.
            if (timeStart_hour * 60 + timeStart_min >= timeEnd_hour * 60 + timeEnd_min) {
                mNextDayText.setVisibility(View.VISIBLE);
            } else {
                mNextDayText.setVisibility(View.GONE);
            }
            // The weekday flags are adjusted by the day difference between the stored start time
            // and the converted one, so a window shifted across midnight also moves its weekdays.
            mExectueWeekText.setText(getweeks(
                    BLDateUtils.getNewWeeksFromDeviceToPhone(
                            mIfttt.getWeek(),
                            BLDateUtils.getDiffDay(
                                    BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0),
                                    onTime)
                    )));
        } else {
            mExectueTimeText.setVisibility(View.GONE);
            mExectueWeekText.setVisibility(View.GONE);
            mNextDayText.setVisibility(View.GONE);
        }

        // Keep duration is shown as hours and minutes only when keep enable equals 1.
        if (mIfttt.getKeepEnable() == 1) {
            mDelayTimeText.setText(getString(R.string.format_delay_time, mIfttt.getKeepHour(), mIfttt.getKeepMin()));
            mDelayTimeText.setVisibility(View.VISIBLE);
        } else {
            mDelayTimeText.setVisibility(View.GONE);
        }


        // Device command names come first, then scene names, in list order; the MAC list is
        // collected alongside the names.
        StringBuffer thenValue = new StringBuffer();
        ArrayList<String> deviceMacList = new ArrayList<String>();
        for (S1CommandDevicelInfo s1CommandDevicelInfo : mIfttt.getCommandInfo()
                .getDeviceCommandList()) {
            thenValue.append(s1CommandDevicelInfo.getCommandName());
            thenValue.append(",");

            deviceMacList.add(s1CommandDevicelInfo.getMac());
        }

        for (S1CommandSceneInfo info : mIfttt.getCommandInfo()
                .getSceneCommandList()) {
            thenValue.append(info.getName());
            thenValue.append(",");
        }

        mOrderText.setText(thenValue.toString().contains(",") ? thenValue
                .toString().substring(0,
                        thenValue.toString().lastIndexOf(",")) : thenValue
                .toString());
    }


    /**
     * Zero-pads each field to two digits, so 9, 5, 18, 0 becomes "09:05 - 18:00".
     */
    private String formatTime(int timeStart_hour, int timeStart_min, int timeEnd_hour, int timeEnd_min) {
        return String.format("%02d:%02d - %02d:%02d", timeStart_hour, timeStart_min, timeEnd_hour, timeEnd_min);
    }

    /**
     * Appends the name for every flag equal to 1; no flags set gives the current-day label, and
     * all flags set gives the every-day label. For example, flags 1,0,1,0,0,0,0 give the first and
     * third names from week_array joined by a comma.
     */
    private String getweeks(int[] weeks) {
        StringBuffer weekDay = new StringBuffer();
        boolean all = true;

        for (int i = 0; i < weeks.length; i++) {

            if (weeks[i] == 1) {
                weekDay.append(mWeeksDay[i]).append(",");
            } else {
                all = false;
            }
        }

        if (TextUtils.isEmpty(weekDay)) {
            return getString(R.string.excute_current_day);
        } else if (all) {
            return getString(R.string.every_day);
        } else {

            String week = weekDay.toString();

            return week.substring(0, week.toString().lastIndexOf(","));
        }
    }




    /**
     * Updates an existing task. It posts the JSON to the cloud's modify endpoint, sends the
     * returned id to the device for the existing slot index, and then polls that slot's status.
     */
    private class EditS1ToCloudeIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        BLProgressDialog myProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AddIFTTTActivity.this, R.string.saving);
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // Saving an edited task always turns it on, whatever it was before.
            mIfttt.setIftttEnable(1);//编辑后，默认为启用状态

            String ifttJsonString = JSON.toJSONString(mIfttt);
            S1UpdateIftttParam s1UpdateIftttParam = new S1UpdateIftttParam(S1AddIFTTTActivity.this);
            // The device id is the MAC without separators; the md5 field is the hex form of the
            // device-side task id.
            s1UpdateIftttParam.setDeviceid(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
            s1UpdateIftttParam.setMd5(BLCommonUtils.bytesToHexString(mS1IFTTT.getId()));
            BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(S1AddIFTTTActivity.this);
            S1AddIftttResult s1AddIftttResult = mBlAesHttpAccessor.execute(
                    BLCommonUtils.getDistrictUrl("http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/modify"),
                    s1UpdateIftttParam,
                    ifttJsonString,
                    S1AddIftttResult.class);

            BLPassthroughResult result = null;

            // Only a reply with code 200 proceeds; any other reply, or none, makes the task return
            // null, which onPostExecute reports as a network error.
            if (s1AddIftttResult != null && s1AddIftttResult.getCode() == 200) {
                try {
                    // The packet carries the slot index, the cloud id as bytes, and the download
                    // address as UTF-8 bytes. If the encoding is unsupported, the catch below
                    // leads to a null result.
                    byte[] downIftttByte = mBlNetworkDataParse.s1UpdateIfttt(
                            mS1IFTTT.getIndex(),
                            BLCommonUtils.parseStringToByte(s1AddIftttResult.getId()),
                            BLCommonUtils.getDistrictUrl(
                                    "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/download").getBytes("utf-8")
                    );

                    // The packet is sent at most twice; a second failure returns the failed result
                    // so onPostExecute can show the message for its status code.
                    result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, downIftttByte);

                    if (result == null || !result.succeed()) {
                        result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, downIftttByte);
                    }

                    if (result == null || !result.succeed()) {
                        return result;
                    }
                    publishProgress();

                    // Polls the same slot that was updated, since an edit does not get a new index
                    // from the device.
                    int index = mS1IFTTT.getIndex();
                    // Up to 11 polls, one second apart. Status 1 means keep waiting; any other
                    // status returns that result for onPostExecute to judge. A failed or missing
                    // reply ends polling at once.
                    for (int i = 0; i <= 10; i++) {

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        BLPassthroughResult queryAddIftttResult = BLLet.Controller.dnaPassthrough(
                                mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1QueryAddIftttStatus(index));

                        if (queryAddIftttResult == null) {
                            return queryAddIftttResult;
                        }

                        if (!queryAddIftttResult.succeed()) {
                            return queryAddIftttResult;
                        }

                        int status = mBlNetworkDataParse.s1ParseAddIftttStatus(queryAddIftttResult.getData());
                        if (status == 1) {
                            continue;
                        } else {
                            return queryAddIftttResult;
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the cloud call fails, the encoding is unsupported, or all 11 polls
            // still report status 1; onPostExecute shows the network error for null.
            return null;
        }

        /**
         * Status 0 in the final reply means the device accepted the task, so the screen closes.
         * Any other status shows the download-failure message, a failed reply shows its
         * status-code message, and null shows the network error.
         */
        @Override
        protected void onPostExecute(BLPassthroughResult resultData) {
            super.onPostExecute(resultData);
            myProgressDialog.dismiss();

            if (resultData != null && resultData.succeed()) {
                int status = mBlNetworkDataParse.s1ParseAddIftttStatus(resultData.getData());
                if (status == 0) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.save_success);
                    finish();
                } else {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.down_s1_ifttt_fail);
                }
            } else if(resultData != null && !resultData.succeed()){
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddIFTTTActivity.this, resultData.getStatus()) );
            } else {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_network);
            }
        }
    }


    /**
     * Creates a new task the same way as the edit path, but posts to the upload endpoint. It takes
     * the slot index from the device's reply to the add packet instead of from mS1IFTTT.
     */
    class SaveS1ToCloudeIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        BLProgressDialog myProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AddIFTTTActivity.this, R.string.saving);
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {

            mIfttt.setIftttEnable(1);//添加后，默认为启用状态
            String ifttJsonString = JSON.toJSONString(mIfttt);
            Log.e("ifttJsonString", ifttJsonString);
            S1AddIftttParam s1AddIftttParam = new S1AddIftttParam(S1AddIFTTTActivity.this);
            // Only the device id is set here; unlike the edit path, no md5 parameter is sent
            // because no device-side task exists yet.
            s1AddIftttParam.setDeviceid(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));

            BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(S1AddIFTTTActivity.this);
            S1AddIftttResult s1AddIftttResult = mBlAesHttpAccessor.execute(
                    BLCommonUtils.getDistrictUrl("http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/upload"),
                    s1AddIftttParam,
                    ifttJsonString,
                    S1AddIftttResult.class);

            BLPassthroughResult result = null;

            if (s1AddIftttResult != null && s1AddIftttResult.getCode() == 200) {
                try {
                    // Unlike the update packet, this one carries no slot index; the device assigns
                    // one and returns it in its reply.
                    byte[] downIftttByte = mBlNetworkDataParse.s1AddIfttt(
                            BLCommonUtils.parseStringToByte(s1AddIftttResult.getId()),
                            BLCommonUtils.getDistrictUrl(
                                    "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/download").getBytes("utf-8")
                    );

                    // Sent at most twice; if both tries fail, that failed result goes straight to
                    // onPostExecute.
                    result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, downIftttByte);

                    if (result == null || !result.succeed()) {
                        result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, downIftttByte);
                    }

                    if (result == null || !result.succeed()) {
                        return result;
                    }
                    publishProgress();

                    // The slot index assigned by the device is read from the successful add reply
                    // and used for every status query below.
                    int index = mBlNetworkDataParse.s1ParseAddIftttResult(result.getData());

                    // Same polling rule as the edit path: up to 11 one-second waits while status
                    // stays 1, returning on the first other status or on a failed or missing
                    // reply.
                    for (int i = 0; i <= 10; i++) {

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BLPassthroughResult queryAddIftttResult = BLLet.Controller.dnaPassthrough(
                                mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1QueryAddIftttStatus(index));
                        if (queryAddIftttResult == null) {
                            return queryAddIftttResult;
                        }

                        if (!queryAddIftttResult.succeed()) {
                            return queryAddIftttResult;
                        }

                        int status = mBlNetworkDataParse.s1ParseAddIftttStatus(queryAddIftttResult.getData());
                        if (status == 1) {
                            continue;
                        } else {
                            return queryAddIftttResult;
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // A null here covers a non-200 cloud reply, an encoding failure, or polls that never
            // leave status 1.
            return null;
        }

        /**
         * Same outcome handling as the edit task; only status 0 closes the screen.
         */
        @Override
        protected void onPostExecute(BLPassthroughResult resultData) {
            super.onPostExecute(resultData);
            myProgressDialog.dismiss();

            if (resultData != null && resultData.succeed()) {
                int status = mBlNetworkDataParse.s1ParseAddIftttStatus(resultData.getData());
                if (status == 0) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.save_success);
                    finish();
                } else {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.down_s1_ifttt_fail);
                }
            } else if(resultData != null && !resultData.succeed()){
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddIFTTTActivity.this, resultData.getStatus()) );
            } else {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_network);
            }

        }
    }

}
