/*
 * Builds one A1 linkage rule (an environment trigger, an optional time window and a single device
 * command), shows it, and sends it to the A1 device. The rule lives in mIfttt, which every handler
 * shares. Child screens hand back an updated rule in one of two ways: the time screen through
 * onActivityResult, and the others through onNewIntent, which also turns a chosen device command
 * into control bytes. Both paths then redraw through initView. Saving checks the rule, packs it
 * with BLNetWorkDataParser, passes it through to the device on a background task, and on success
 * reopens A1HomeActivity with the rule list the device returned.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;

public class A1AddIFTTTActivity extends TitleActivity {

    private LinearLayout mSetEnviromentLayout;
    private LinearLayout mSetTimerLayout;
    private LinearLayout mSetOrderLayout;
    private TextView mEnviromentText;
    private TextView mExectueTimeText;
    private TextView mExectueWeekText;
    private TextView mOrderText;

    private TextView mArrowEnviromentText;
    private TextView mArrowTimeText;
    private TextView mArrowOrderText;

    /**
     * The rule being edited. It starts with default times, is replaced whenever a child screen
     * returns one, and is what the save task serializes.
     */
    private A1IFTTT mIfttt;
    private BLDeviceInfo mDeviceInfo;

    /**
     * Indexed directly by mIfttt.eairSensorType, so valid sensor types must be below the length of
     * this array.
     */
    private String[] mEairSensorNamList;
    /**
     * Day names in the same slot order as the weeks flag array that getweeks walks.
     */
    private String[] mWeeksDay;

    private BLNetWorkDataParser mBlNetworkDataParse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a1_add_ifttt_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_ifttt);

        // The device must be present: initIfttt, initView and the save task all dereference it
        // without a null check.
        mDeviceInfo = (BLDeviceInfo) getIntent()
                .getSerializableExtra("INTENT_DEVICE");

        initIfttt();

        mEairSensorNamList = getResources().getStringArray(R.array.eair_sensor_array);
        mWeeksDay = getResources().getStringArray(R.array.week_array);

        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();

        findView();
        setListener();
    }

    /**
     * Sets both start and end to midnight in the device's clock. It adds the device time
     * difference to a 00:00 millisecond value and reads back hour and minute. For example, a
     * difference worth one hour gives 01:00 for both.
     */
    private void initIfttt() {
        mIfttt = new A1IFTTT();
        //默认时间为00：00
        long mStart = BLDateUtils.dateToMillis(0, 0, 0) + mDeviceInfo.getTimeDiff();
        // Slots 3 and 4 of the date array are hour and minute; initView reads the same slots.
        int[] startDatas = BLDateUtils.millsToDateArray(mStart);
        mIfttt.mStartEairTimeInfo.hour = startDatas[3];
        mIfttt.mStartEairTimeInfo.minute = startDatas[4];

        // The end time is computed exactly like the start, so a fresh rule has a zero-length
        // window until the time screen changes it.
        long mEnd = BLDateUtils.dateToMillis(0, 0, 0) + mDeviceInfo.getTimeDiff();
        int[] endDatas = BLDateUtils.millsToDateArray(mEnd);
        mIfttt.mEndEairTimeInfo.hour = endDatas[3];
        mIfttt.mEndEairTimeInfo.minute = endDatas[4];

    }

    private void findView() {
        mSetEnviromentLayout = (LinearLayout) findViewById(R.id.set_environment_layout);
        mSetTimerLayout = (LinearLayout) findViewById(R.id.set_time_layout);
        mSetOrderLayout = (LinearLayout) findViewById(R.id.set_command_layout);
        mEnviromentText = (TextView) findViewById(R.id.environment_value);
        mExectueTimeText = (TextView) findViewById(R.id.exectue_time);
        mExectueWeekText = (TextView) findViewById(R.id.exectue_week);
        mOrderText = (TextView) findViewById(R.id.command);

        mArrowEnviromentText = (TextView) findViewById(R.id.arrow_environment);
        mArrowTimeText = (TextView) findViewById(R.id.arrow_time);
        mArrowOrderText = (TextView) findViewById(R.id.arrow_order);

    }

    private void setListener() {
        // The environment and command screens are started without a result request, so anything
        // they send back has to arrive as a new intent in onNewIntent.
        mSetEnviromentLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.setClass(A1AddIFTTTActivity.this, A1SetEnvironmentActivity.class);
                startActivity(intent);
            }
        });
        mSetTimerLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(A1AddIFTTTActivity.this, A1SetTimeActivity.class);
                // Request code 2 is not checked in onActivityResult; any RESULT_OK with an
                // INTENT_OBJECT replaces the rule.
                startActivityForResult(intent, 2);
            }
        });
        mSetOrderLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.setClass(A1AddIFTTTActivity.this, A1SelectDeviceAvtivity.class);
                startActivity(intent);
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                saveIfttt();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Replaces the whole rule object, so the edits a child screen made to its own copy
            // take effect here.
            mIfttt = (A1IFTTT) data.getSerializableExtra("INTENT_OBJECT");
            initView();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getIntentData(intent);
    }

    /**
     * Applies a returned command and/or rule. The command's button name becomes the displayed
     * order text, and the device identity and control bytes are copied into mIfttt. After that, a
     * supplied INTENT_OBJECT replaces mIfttt entirely before the view is redrawn.
     */
    @SuppressWarnings("unchecked")
    private void getIntentData(Intent intent) {
        String btnName = intent.getStringExtra("INTENT_NAME");
        ArrayList<BLStdData> cmdList = (ArrayList<BLStdData>) intent
                .getSerializableExtra("INTENT_DATA");
        BLDeviceInfo deviceInfo = (BLDeviceInfo) intent
                .getSerializableExtra("INTENT_DEVICE");

        if (cmdList != null && !cmdList.isEmpty()) {
            //判断是否成组
            if (cmdList.size() > 1) {
                BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_main_no_group_button),
                        getString(R.string.str_common_sure), null, null);
                return;
            }
            if (btnName != null) {
                mOrderText.setText(btnName);
            }
            if (deviceInfo != null) {
                mIfttt.devType = deviceInfo.getDeviceType();
                // Colons are removed, so "AA:BB:CC" is stored as "AABBCC". saveIfttt treats an
                // empty mac as "no device chosen".
                mIfttt.mac = deviceInfo.getMac().replace(":", "");
                mIfttt.id = deviceInfo.getTerminalId();
                mIfttt.publicKey = BLCommonUtils.parseStringToByte(deviceInfo.getKey());

                String did;
                // When a parent id exists, the parent is addressed and the device's own did goes
                // in as the sub-device id. Otherwise the did is used with no sub-device.
                if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                    did = deviceInfo.getDid();
                } else {
                    did = deviceInfo.getPdid();
                }
                byte[] data = BLLet.Controller.dnaControlData(did, TextUtils.isEmpty(deviceInfo.getPdid()) ? null : deviceInfo.getDid(),
                        BLDevCtrDataUtils.setDevStatus(cmdList.get(0)));
                // If no control bytes are produced, the earlier data is kept, and saveIfttt
                // rejects the rule if there is none.
                if (data != null) {
                    BLLog.i("ifttt Data", BLCommonUtils.bytesToHexString(data));
                    mIfttt.data = data;
                }

            }
        }
        // This runs after the command fields were written, so it replaces the whole rule,
        // including those fields.
        A1IFTTT ifttt = (A1IFTTT) intent.getSerializableExtra("INTENT_OBJECT");
        if (ifttt != null) {
            mIfttt = ifttt;
        }

        initView();
    }

    /**
     * Redraws the trigger and time rows from mIfttt. Times are stored in device time and shifted
     * back to phone time for display.
     */
    private void initView() {

        // A sensor type of -1 means no trigger chosen yet; the trigger row is then left unchanged.
        if (mIfttt.eairSensorType != -1) {
            mArrowEnviromentText.setText(mEairSensorNamList[mIfttt.eairSensorType]);
            StringBuffer triggerValue = new StringBuffer();
            triggerValue.append(mEairSensorNamList[mIfttt.eairSensorType]);
            // Trigger 0 reads as "up" and 1 as "down", but sensor type 3 reverses the wording, so
            // type 3 with trigger 0 shows "down".
            switch (mIfttt.eairTrigger) {
                case 0:
                    if (mIfttt.eairSensorType == 3) {
                        triggerValue.append(getString(R.string.str_main_down));
                    } else {
                        triggerValue.append(getString(R.string.str_main_up));
                    }
                    break;
                case 1:
                    if (mIfttt.eairSensorType == 3) {
                        triggerValue.append(getString(R.string.str_main_up));
                    } else {
                        triggerValue.append(getString(R.string.str_main_down));
                    }
                    break;
            }
            // For sensor types 0 and 1 the value is printed as a number with a unit. For types 2
            // to 4 the value is an index into a label array, so it must stay inside that array.
            switch (mIfttt.eairSensorType) {
                case 0:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature_2, 0, 0, 0);
                    triggerValue.append(mIfttt.eairSensorValueInteger + getString(R.string.str_devices_celsius));
                    break;
                case 1:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water_2, 0, 0, 0);
                    triggerValue.append(mIfttt.eairSensorValueInteger + "%");
                    break;
                case 2:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun2, 0, 0, 0);
                    String[] ligts = getResources().getStringArray(R.array.light_array);
                    triggerValue.append(ligts[mIfttt.eairSensorValueInteger]);
                    break;
                case 3:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air_2, 0, 0, 0);
                    String[] airs = getResources().getStringArray(R.array.air_array);
                    triggerValue.append(airs[mIfttt.eairSensorValueInteger]);

                    break;
                case 4:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_2, 0, 0, 0);
                    String[] voices = getResources().getStringArray(R.array.voice_array);
                    triggerValue.append(voices[mIfttt.eairSensorValueInteger]);
                    break;

                default:
                    break;
            }
            mEnviromentText.setText(triggerValue);
        }

        // A timeEnable of 1 shows the window and weekdays; any other value hides them and marks
        // the time row closed.
        if (mIfttt.timeEnable == 1) {
//        	为了与设备的时间一致，显示固定的时间
            mExectueTimeText.setVisibility(View.VISIBLE);
            mExectueWeekText.setVisibility(View.VISIBLE);
            // This subtracts the difference that initIfttt added, so the midnight default set
            // there displays as 00:00 again.
            long onTime = BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mIfttt.mEndEairTimeInfo.hour, mIfttt.mEndEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
            int[] startDatas = BLDateUtils.millsToDateArray(onTime);
            int[] endDatas = BLDateUtils.millsToDateArray(endTime);
            mExectueTimeText.setText(formatTime(startDatas[3], startDatas[4], endDatas[3], endDatas[4]));
            // The day shift between device-time and phone-time millis moves the weekday flags. For
            // example, a window that crosses midnight when shifted lands on the neighbouring days.
            mExectueWeekText.setText(getweeks(BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.mStartEairTimeInfo.weeks,
                    BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0), onTime))));
            mArrowTimeText.setText(R.string.str_place_open);
        } else {
            mExectueTimeText.setVisibility(View.GONE);
            mExectueWeekText.setVisibility(View.GONE);
            mArrowTimeText.setText(R.string.str_place_close);
        }
    }


    /**
     * Joins the names of flagged days, each followed by a comma. Flags {1,0,1,0,0,0,0} give the
     * first and third names with a trailing comma.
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
        // No flagged day means a one-time rule. All flagged means every day. Otherwise the joined
        // names are returned.
        return TextUtils.isEmpty(weekDay) ? getString(R.string.str_common_execute_only_once)
                : all ? getString(R.string.str_statistics_everyday) : weekDay.toString();
    }

    /**
     * Zero-pads each part, so (7, 5, 22, 30) becomes "07:05 - 22:30".
     */
    private String formatTime(int startHour, int startMin, int endHour, int endMin) {
        return String.format("%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin);
    }


    /**
     * Checks in a fixed order (trigger, then device, then command bytes) and toasts only the first
     * problem found. The rule is stamped and sent only when all three pass.
     */
    private void saveIfttt() {

        if (mIfttt.eairSensorType == -1) {
            BLCommonUtils.toastShow(this, R.string.str_main_choose_environment_parameters);
        } else if (TextUtils.isEmpty(mIfttt.mac)) {
            BLCommonUtils.toastShow(this, R.string.str_main_choose_device);
        } else if (mIfttt.data == null || mIfttt.data.length == 0) {
            BLCommonUtils.toastShow(this, R.string.str_main_rechoose_order);
        } else {
            // The displayed command name is stored as bytes in the platform default charset.
            mIfttt.itemName = mOrderText.getText().toString().getBytes();
            // The start date is set to today's date just before sending; the hour and minute set
            // on the time screen are kept.
            mIfttt.mStartEairTimeInfo.year = BLDateUtils.getCurrrentYear();
            mIfttt.mStartEairTimeInfo.month = BLDateUtils.getCurrrentMonth();
            mIfttt.mStartEairTimeInfo.day = BLDateUtils.getCurrrentDay();
            new EditIftttTask().execute();
        }

    }

    /**
     * Sends the rule off the UI thread while a progress dialog blocks input. The dialog is created
     * in onPreExecute and dismissed on every outcome in onPostExecute.
     */
    class EditIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog myProgressDialog;

        @Override
        public void onPreExecute() {
            myProgressDialog = BLProgressDialog.createDialog(A1AddIFTTTActivity.this, null);
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            byte[] addIftttData = mBlNetworkDataParse.setIFTTTbytes(mIfttt);
            // Addresses the device by its own did with no sub-device, unlike the command data,
            // which may go through a parent id.
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, addIftttData);
        }

        @Override
        public void onPostExecute(BLPassthroughResult resultData) {
            myProgressDialog.dismiss();
            // A null result is shown as a network error. A failed result shows the message for its
            // status code.
            if (resultData != null) {
                if (resultData.succeed()) {
                    // The device replies with its full rule list, which is parsed and handed to
                    // the home screen.
                    A1IFTTTResult iftttResult = mBlNetworkDataParse.parseIFTTTList(resultData.getData());
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ARRAY", iftttResult.iftttList);
                    // CLEAR_TOP brings the existing A1HomeActivity back to the front, and it reads
                    // INTENT_ARRAY in onNewIntent. back() then closes this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(A1AddIFTTTActivity.this, A1HomeActivity.class);
                    startActivity(intent);
                    back();
                } else {
                    BLCommonUtils.toastShow(A1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(A1AddIFTTTActivity.this, resultData.getStatus()));
                }
            } else {
                BLCommonUtils.toastShow(A1AddIFTTTActivity.this, R.string.str_err_network);
            }
        }
    }


}
