/*
 * Creates or edits a timed task on a remote-control device that sends stored IR codes for a chosen
 * module button, either at a clock time on chosen weekdays or after a countdown delay. onCreate
 * reads the room, module and any existing task from the intent, then init fills hour, minute,
 * weekdays, button name, key and code list before initView shows them. The time picker returns
 * through onActivityResult, and the code chooser screens return through onNewIntent. Saving runs
 * SaveTimeTaskTask, which deletes the old task when editing, converts the local time to device
 * time and sends the new task, retrying each device call up to three times.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 红外空调和电视机，机顶盒等这些可以进行时间控制的，设置时间，和遥控器事件有区别
 */
public class RMTimerModuleOtherSetActivity extends TitleActivity {

    private TextView mTimeView, mWeekView, mKeyView;

    /**
     * Module whose device id receives the task and whose type and id decide how codes are chosen
     * and looked up.
     */
    private BLModuleInfo mModuleInfo;

    /**
     * Repeat weekdays. They are sent to the time picker, replaced by its result, shown in
     * mWeekView and stored in the task.
     */
    private ArrayList<Integer> mWeeks = new ArrayList<Integer>();

    // 遥控器键值
    private String mBtnKeyStr;

    // 遥控器键名
    private String mBtnNameStr;

    /**
     * IR codes the task will send. Saving is refused while this is null or empty.
     */
    private ArrayList<BLRmButtonCodeInfo> mCodeList;

    // 周期任务
    private BLRmPeriodTaskInfo mPeriodTaskInfo;

    private LinearLayout mTimerLayout;

    private BLRoomInfo mRoomInfo;

    /**
     * Local hour shown to the user. It is shifted by the device time difference only when saving
     * or loading a task.
     */
    private int mHour;

    private int mMin;

    /**
     * Cached device for the module. Its time difference converts between local time and the
     * device's stored time.
     */
    private BLDeviceInfo mDeviceInfo;

    /**
     * True when the task is a countdown. Hour and minute are then an offset from now, the title
     * changes and no weekday text is shown.
     */
    private boolean mIsSetDelayTask = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.rm_timer_module_other_set_layout);

        setBackWhiteVisible();

        mIsSetDelayTask = getIntent().getBooleanExtra("INTENT_ACTION", false);
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mPeriodTaskInfo = (BLRmPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        // The device is taken from the cache by the module's device id, so mModuleInfo must be
        // present in the intent.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        findView();
        setListener();

        // init runs before initView because initView only displays the fields that init sets.
        init();
        initView();
    }

    private void findView() {
        mTimerLayout = (LinearLayout) findViewById(R.id.btn_time);
        mTimeView = (TextView) findViewById(R.id.time_view);
        mWeekView = (TextView) findViewById(R.id.week_view);
        mKeyView = (TextView) findViewById(R.id.btn_key);
    }

    private void setListener() {
        // Opens the time picker with the current values. Request code 5 is the one
        // onActivityResult checks.
        mTimerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent nextIntent = new Intent();
                nextIntent.setClass(RMTimerModuleOtherSetActivity.this,
                        RMPeriodTimeSelectActivity.class);
                nextIntent.putIntegerArrayListExtra("INTENT_ARRAY", mWeeks);
                nextIntent.putExtra("INTENT_ACTION", mIsSetDelayTask);
                nextIntent.putExtra("INTENT_CROP_X", mHour);
                nextIntent.putExtra("INTENT_CROP_Y", mMin);
                startActivityForResult(nextIntent, 5);
            }
        });

        mKeyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                chooseRmCode();
            }
        });

        // 保存
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(
                R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // A task without codes cannot be sent, so a toast asks the user to choose a button
                // first.
                if (mCodeList == null || mCodeList.isEmpty()) {
                    BLCommonUtils.toastShow(RMTimerModuleOtherSetActivity.this,
                            R.string.str_devices_set_control_code);
                    return;
                }
                new SaveTimeTaskTask().execute();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The chooser screens report the picked button by starting this activity again with key,
        // name and codes, not through an activity result.
        mBtnKeyStr = intent.getStringExtra("INTENT_ACTION");
        mBtnNameStr = intent.getStringExtra("INTENT_NAME");
        mCodeList = (ArrayList<BLRmButtonCodeInfo>) intent.getSerializableExtra("INTENT_ARRAY");
        mKeyView.setText(mBtnNameStr);
    }

    private void chooseRmCode() {
        Intent nextIntent = new Intent();
        nextIntent.putExtra("INTENT_ACTION", RMTimerModuleOtherSetActivity.class.getName());
        nextIntent.putExtra("INTENT_MODEL", mModuleInfo);
        nextIntent.putExtra("INTENT_ROOM", mRoomInfo);
        // The module type picks the chooser screen: 19 and 21 share one, 18 and 22 share one, and
        // 15 to 17 share one. Any other type returns without opening anything.
        if (mModuleInfo.getType() == 11) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMTvActivity.class);
        } else if (mModuleInfo.getType() == 12) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMStbActivity.class);
        } else if (mModuleInfo.getType() == 14) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMStbChannelActivity.class);
        }  else if (mModuleInfo.getType() == 19
                || mModuleInfo.getType() == 21) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMLampAndCurtainActivity.class);
        } else if (mModuleInfo.getType() == 18
                || mModuleInfo.getType() == 22) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this,
                    RMFennetecControlActivity.class);
        } else if (mModuleInfo.getType() == 15
                || mModuleInfo.getType() == 16
                || mModuleInfo.getType() == 17) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMTcSwitchActivity.class);
        } else if (mModuleInfo.getType() == 20) { // RM 自定义
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RmCustomActivity.class);
        }else if (mModuleInfo.getType() == 23) {
            nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMCustomAcActivity.class);
        } else {
            return;
        }

        startActivity(nextIntent);
    }

    private void init() {
        setTitle(mIsSetDelayTask ? R.string.str_appliances_delay
                : R.string.str_appliances_more_timing);

        // 初始化时间,设备返回的是UCT时间
        try {
            if (mPeriodTaskInfo != null) {
                // The task name is built on save as moduleId.buttonName.buttonKey, so splitting on
                // dots puts the name at index 1 and the key at index 2. For example "7.Power.5"
                // gives name "Power" and key "5".
                String[] vals = mPeriodTaskInfo.getName().split("\\.");

                // The device stores its time shifted by the time difference. Subtracting it here
                // undoes the addition made in doInBackground, so the user sees the local hour and
                // minute.
                Date data = BLDateUtils.strToDate(
                        BLDateUtils.toTime(mPeriodTaskInfo.getHour(), mPeriodTaskInfo.getMin()),
                        "HH:mm");
                // 根据与UTC的时间差换算出真实时间
                long ml = BLDateUtils.dateToMillis(data.getHours(), data.getMinutes(),
                        data.getSeconds()) - mDeviceInfo.getTimeDiff();
                Date tempDate = new Date(ml);

                mHour = tempDate.getHours();
                mMin = tempDate.getMinutes();

                mWeeks = mPeriodTaskInfo.getRepeat();

                // The name is restored only when there are at least two parts, and the key and
                // codes only when there are three. A shorter name leaves mCodeList null, so saving
                // is refused until a button is chosen.
                if (vals.length >= 2) {
                    mBtnNameStr = vals[1];
                    if (vals.length >= 3) {
                        mBtnKeyStr = vals[2];
                        initCodeList();
                    }
                }
            } else {
                // Default for a new task: a countdown starts at 0:05, and a timer starts at the
                // current time.
                if (mIsSetDelayTask) {
                    mHour = 0;
                    mMin = 5;
                } else {
                    mHour = BLDateUtils.getCurrrentHour();
                    mMin = BLDateUtils.getCurrrentMin();
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Type 14 keys are read character by character through the related module. Other types query
     * codes by this module's id and the key. An empty key leaves mCodeList unchanged.
     */
    private void initCodeList() {
        if (!TextUtils.isEmpty(mBtnKeyStr)) {
            if (mModuleInfo.getType() == 14) {
                mCodeList = (ArrayList<BLRmButtonCodeInfo>) queryChannelCodeList(mBtnKeyStr);
            } else {
                try {
                    BLRmButtonInfoDao RmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                    mCodeList = (ArrayList<BLRmButtonCodeInfo>) RmButtonInfoDao
                            .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), mBtnKeyStr);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each character of str is a separate key looked up under the relation id of this module, and
     * only the first code per character is kept. For example "123" yields up to three codes in
     * that order, and characters with no code are skipped. An empty str or a database error
     * returns the list built so far.
     */
    private List<BLRmButtonCodeInfo> queryChannelCodeList(String str) {
        List<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();
        if (!TextUtils.isEmpty(str)) {
            try {
                ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());

                ModuleRelationInfo relationInfo = relationInfoDao.queryForId(mModuleInfo
                        .getModuleId());

                char[] strs = str.toCharArray();

                for (int i = 0; i < strs.length; i++) {
                    String string = String.valueOf(strs[i]);

                    BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());

                    List<BLRmButtonCodeInfo> codeListR = buttonInfoDao
                            .queryBtnIrCodeListByFuncation(relationInfo.getRelationId(), string);

                    if (codeListR != null && !codeListR.isEmpty()) {
                        // Only the first code is used for each character, even when the lookup
                        // returns several.
                        codeList.add(codeListR.get(0));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return codeList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the picker is applied. Weekdays are kept when none are
        // returned, while hour and minute fall back to 0.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            ArrayList<Integer> weeks = data.getIntegerArrayListExtra("INTENT_ARRAY");
            if (weeks != null) {
                mWeeks = weeks;
            }
            mHour = data.getIntExtra("INTENT_CROP_X", 0);
            mMin = data.getIntExtra("INTENT_CROP_Y", 0);
            initView();
        }
    }

    private void initView() {
        mTimeView.setText(BLDateUtils.toTime(mHour, mMin));
        mKeyView.setText(mBtnNameStr);

        // In countdown mode the weekday text is left as it is.
        if (!mIsSetDelayTask) {
            mWeekView.setText(BLDateUtils.weeksDateString(RMTimerModuleOtherSetActivity.this,
                    mWeeks));
        }

    }

    /**
     * <p>
     * 保存设置
     * 
     */
    private class SaveTimeTaskTask extends AsyncTask<Void, Void, BLStdControlResult> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so both run on the UI thread
         * around the device calls.
         */
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTimerModuleOtherSetActivity.this,
                    null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlResult result = null;

            // When editing, the old task is deleted by its index first. If all three tries fail,
            // that result is returned and no new task is sent, so the device never holds both the
            // old and the new task.
            if (mPeriodTaskInfo != null) {
                BLStdControlParam dataStr = BLDevCtrDataUtils.rmTimerTaskDel(mPeriodTaskInfo
                        .getIndex());
                for (int i = 0; i < 3; i++) {
                    result = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                    if (result != null && result.succeed()) {
                        break;
                    }
                }

                if (result == null || !result.succeed()) {
                    return result;
                }
            }

            // The name packs module id, button name and key with dots, the format init splits when
            // the task is edited again.
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(mModuleInfo.getModuleId());
            strBuffer.append(".");
            strBuffer.append(mBtnNameStr);
            strBuffer.append(".");
            strBuffer.append(mBtnKeyStr);

            // Adds the device time difference to turn the local time into device time.
            // dateToMillis is given 30 as the seconds value.
            long milliseconds = BLDateUtils.dateToMillis(mHour, mMin, 30)
                    + mDeviceInfo.getTimeDiff();// 加上时区秒
            Date date = new Date(milliseconds);
            int hour = date.getHours();
            int min = date.getMinutes();

            // 兼容倒计时
            if (mIsSetDelayTask) {
                // For a countdown the converted offset is added to the current time. Minutes stay
                // below 118, so one carry is enough, and hours stay below 48, so one wrap is
                // enough. For example 0:15 added at 23:50 gives minute 65, which becomes 5, and
                // hour 24, which becomes 0, so the result is 00:05.
                hour = date.getHours() + BLDateUtils.getCurrrentHour();
                min = date.getMinutes() + BLDateUtils.getCurrrentMin();

                if (min >= 60) {
                    min = min - 60;
                    hour = hour + 1;
                }

                if (hour >= 24) {
                    hour = hour - 24;
                }

            }

            BLRmSetPeriodTaskInfo periodTaskInfo = new BLRmSetPeriodTaskInfo();
            periodTaskInfo.setHour(hour);
            periodTaskInfo.setMin(min);
            periodTaskInfo.setRepeat(mWeeks);
            // mCodeList is non-null here because the save button checks it before starting this
            // task.
            periodTaskInfo.getCodeList().addAll(mCodeList);
            periodTaskInfo.setName(strBuffer.toString());

            BLStdControlParam dataStr = BLDevCtrDataUtils.rmPeriodTaskSet(periodTaskInfo);

            // The set call is tried up to three times. The result of the last try is returned, or
            // null if every call returned null.
            for (int i = 0; i < 3; i++) {
                result = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                if (result != null && result.succeed()) {
                    break;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success the task list screen is opened and this screen is closed.
            if (result != null && result.succeed()) {
                Intent nextIntent = new Intent();
                nextIntent.setClass(RMTimerModuleOtherSetActivity.this, RMTimerListActivity.class);
                startActivity(nextIntent);
                back();
            } else {
                // A returned status is turned into its error message. A null result means no call
                // produced a response, so a generic network error is shown.
                if (result != null) {
                    BLCommonUtils.toastShow(
                            RMTimerModuleOtherSetActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(RMTimerModuleOtherSetActivity.this,
                                    result.getStatus()));

                } else {
                    BLCommonUtils.toastShow(RMTimerModuleOtherSetActivity.this,
                            R.string.str_err_network);
                }
            }
        }
    }
}
