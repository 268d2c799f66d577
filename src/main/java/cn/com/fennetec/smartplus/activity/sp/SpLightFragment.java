/*
 * Controls a smart plug's night light and its daily on/off schedule through the BroadLink SDK's
 * dnaControl call. While the fragment is resumed, a java.util.Timer polls the power state every 3
 * seconds on its own thread and posts repaints to the UI thread. The switch button toggles power
 * in an AsyncTask, and mInSwitchControl suppresses polling and repaints while that toggle is
 * pending. Each schedule edit (enable flag, on or off time, weekdays) sends a copy of
 * mPeriodTaskInfo with one field changed, and mPeriodTaskInfo is replaced only when the device
 * accepts it. Times are kept in device time and shifted by the device's time difference for
 * display, then shifted back on save.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.SelectWeeksActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLTimerPickerAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpLightFragment extends BaseFragment {

    /**
     * Set on the UI thread before a toggle is sent and cleared when its reply arrives. The poll
     * timer and refreshView both check it, so a poll result read before the toggle cannot repaint
     * the button mid-toggle.
     */
    private boolean mInSwitchControl = false;

    private SpMainActivity mActivity;

    private Button mSwitchButton, mEnableTimerButton;

    private LinearLayout mOpenLayout, mCloseLayout, mWeekLayout;

    private TextView mOpenTimeView, mCloseTimeView, mTaskWeekView;

    /**
     * Non-null only between resume and pause. Creating it only when null means a repeated onResume
     * never stacks a second polling timer.
     */
    private Timer mSwitchStateTimer;

    /**
     * Last parsed power state, where 1 means on and any other value means off. It is written by
     * the timer thread and by SwtichControlTask, and it decides which state the next toggle
     * requests.
     */
    private int mSwitchStatus;

    /**
     * Schedule as last read from or accepted by the device, stored in device time. It stays null
     * until initTimerView fills in defaults.
     */
    private BLSPPeriodTaskInfo mPeriodTaskInfo;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_light_layout, container, false);
        // mActivity must be set and the views found before initTimerView, because that method
        // reads mActivity.mDeviceInfo and writes the time views.
        mActivity = (SpMainActivity) getActivity();
        findView(view);
        setListener();
        // Runs first with no schedule loaded, so defaults are shown until QueryTimerTask's reply
        // redraws the view.
        initTimerView();

        return view;
    }

    private void findView(View view) {
        mSwitchButton = (Button) view.findViewById(R.id.btn_switch);
        mEnableTimerButton = (Button) view.findViewById(R.id.btn_timer_enable);
        mOpenLayout = (LinearLayout) view.findViewById(R.id.open_time_layout);
        mCloseLayout = (LinearLayout) view.findViewById(R.id.close_time_layout);
        mWeekLayout = (LinearLayout) view.findViewById(R.id.week_layout);
        mOpenTimeView = (TextView) view.findViewById(R.id.open_time_view);
        mCloseTimeView = (TextView) view.findViewById(R.id.close_time_view);
        mTaskWeekView = (TextView) view.findViewById(R.id.weeks_view);
    }

    private void setListener() {
        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SwtichControlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
        mEnableTimerButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Builds a copy instead of changing mPeriodTaskInfo, so the confirmed schedule
                // stays intact if the save fails. Only the enable flag is inverted.
                BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
                blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
                blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
                blspPeriodTaskInfo.setEnable(!mPeriodTaskInfo.isEnable());
                blspPeriodTaskInfo.setOntime(mPeriodTaskInfo.getOntime());
                blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo.getOfftime());
                blspPeriodTaskInfo.setRepeat(mPeriodTaskInfo.getRepeat());
                new SaveLightTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, blspPeriodTaskInfo);
            }
        });

        mOpenLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showEditAlert(true);
            }
        });

        mCloseLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showEditAlert(false);
            }
        });

        mWeekLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // The current weekday list seeds the picker. Request code 15 here must match the
                // check in onActivityResult.
                intent.putExtra("INTENT_ARRAY", mPeriodTaskInfo.getRepeat());
                intent.setClass(getActivity(), SelectWeeksActivity.class);
                startActivityForResult(intent, 15);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 15 is handled. A null weekday list leaves the schedule unchanged and sends
        // nothing.
        if(requestCode == 15) {
            ArrayList<Integer> weeks = data.getIntegerArrayListExtra("INTENT_ARRAY");
            if(weeks != null) {
                BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
                blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
                blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
                blspPeriodTaskInfo.setEnable(mPeriodTaskInfo.isEnable());
                blspPeriodTaskInfo.setOntime(mPeriodTaskInfo.getOntime());
                blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo.getOfftime());
                blspPeriodTaskInfo.setRepeat(weeks);
                new SaveLightTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, blspPeriodTaskInfo);
            }
        }
    }

    private void showEditAlert(final boolean selectOpen) {
        int hour = BLDateUtils.getCurrrentHour();
        int min = BLDateUtils.getCurrrentMin();
        int sec = BLDateUtils.getCurrrentSeconds();

        // Prefills the picker from the shown time, which is expected to hold three colon-separated
        // numbers. Any parse failure, such as a missing part or non-digit text, silently keeps the
        // current clock time.
        if(mPeriodTaskInfo != null) {
            try {
                String[] times;
                if(selectOpen) {
                    times = mOpenTimeView.getText().toString().split(":");
                } else {
                    times = mCloseTimeView.getText().toString().split(":");
                }
                hour = Integer.parseInt(times[0]);
                min = Integer.parseInt(times[1]);
                sec = Integer.parseInt(times[2]);
            }catch (Exception e) {

            }
        }
        BLTimerPickerAlert.showAlert(getActivity(), hour, min, sec, true,
                new BLTimerPickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int hour, int min, int sec) {
                        // The picked value is in phone time, and adding the time difference
                        // converts it to device time before formatting, which is the inverse of
                        // initTimerView. For example, a pick of 19:00:00 with a one-hour
                        // difference in milliseconds becomes 20:00:00.
                        long phoneMills = BLDateUtils.dateToMillis(hour, min, sec) + mActivity.mDeviceInfo.getTimeDiff();
                        Date date = new Date(phoneMills);
                        String dateString = BLDateUtils.formatDate(date.getHours(), date.getMinutes(), date.getSeconds());
                        BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
                        blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
                        blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
                        blspPeriodTaskInfo.setEnable(mPeriodTaskInfo.isEnable());
                        blspPeriodTaskInfo.setRepeat(mPeriodTaskInfo.getRepeat());
                        if(selectOpen) {
                            blspPeriodTaskInfo.setOntime(dateString);
                            blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo.getOfftime());
                        } else {
                            blspPeriodTaskInfo.setOntime(mPeriodTaskInfo.getOntime());
                            blspPeriodTaskInfo.setOfftime(dateString);
                        }
                        new SaveLightTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, blspPeriodTaskInfo);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        stopQueryStatusTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer's first run is immediate (delay 0). The schedule is also re-read from the
        // device on every resume.
        startQueryStateTimer();
        new QueryTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void startQueryStateTimer() {
        if (mSwitchStateTimer == null) {
            mSwitchStateTimer = new Timer();
            mSwitchStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The catch keeps one failed query from throwing out of run(), which would end
                    // the Timer thread and stop all later polls.
                    if (!mInSwitchControl) {
                        try {
                            queryDeviceSwitchState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    private void stopQueryStatusTimer() {
        if (mSwitchStateTimer != null) {
            // cancel stops future runs only. A run already in progress can still finish and post a
            // refresh.
            mSwitchStateTimer.cancel();
            mSwitchStateTimer = null;
        }
    }

    /**
     * Runs on the timer thread and blocks on the SDK call. mSwitchStatus changes only on a
     * successful reply, and the repaint is posted to the UI thread because views must be touched
     * there.
     */
    private void queryDeviceSwitchState() throws Exception {
        if (mActivity != null && mActivity.mDeviceInfo != null) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("ntlight");
            BLStdControlResult response = BLLet.Controller.dnaControl(mActivity.mDeviceInfo.getDid(), null, dataStr);
            if (response != null && response.succeed()) {
                mSwitchStatus = BLDevCtrDataUtils.ntLightPwrParse(response.getData());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }
    }

    private void refreshView() {
        // Checked again because the posted runnable can run after a toggle has started.
        if (!mInSwitchControl) {
            if (mSwitchStatus == 1) {
                mSwitchButton.setBackgroundResource(R.drawable.more_on_btn);
            } else {
                mSwitchButton.setBackgroundResource(R.drawable.btn_switch_off);
            }
        }
    }

    private void initTimerView() {
        // Defaults are in HHmmss device time and are used until the device's schedule arrives.
        if(mPeriodTaskInfo == null) {
            mPeriodTaskInfo = new BLSPPeriodTaskInfo();
            mPeriodTaskInfo.setOntime("190000");
            mPeriodTaskInfo.setOfftime("050000");
        }
        // Keeps the phone-time value of the last time converted (the off time when present) for
        // the day-difference step. It stays 0 when neither time is set.
        long phoneMills = 0;
        // The literal string "null" is treated the same as a missing time.
        if(mPeriodTaskInfo.getOntime() != null && !mPeriodTaskInfo.getOntime().equals("null")) {
            Date date = BLDateUtils.strToDate(mPeriodTaskInfo.getOntime(), "HHmmss");
            phoneMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds()) - mActivity.mDeviceInfo.getTimeDiff();
            Date curDate = new Date(phoneMills);
            mOpenTimeView.setText(BLDateUtils.toTime(curDate.getHours(), curDate.getMinutes(), curDate.getSeconds()));
        }
        if(mPeriodTaskInfo.getOfftime() != null && !mPeriodTaskInfo.getOfftime().equals("null")) {
            Date date = BLDateUtils.strToDate(mPeriodTaskInfo.getOfftime(), "HHmmss");
            phoneMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds()) - mActivity.mDeviceInfo.getTimeDiff();
            Date curDate = new Date(phoneMills);
            mCloseTimeView.setText(BLDateUtils.toTime(curDate.getHours(), curDate.getMinutes(), curDate.getSeconds()));
        }
        // getDiffDay receives the device-time instant and its phone-time counterpart. The stored
        // weekdays are then shifted by the negated result so they are shown in phone terms.
        int diffDay = BLDateUtils.getDiffDay(mActivity.mDeviceInfo.getTimeDiff() + phoneMills, phoneMills);
        List<Integer> weeks = BLDateUtils.weeksDiffDaySwitch(mPeriodTaskInfo.getRepeat(), -diffDay);
        mTaskWeekView.setText(BLDateUtils.weeksDateString(getActivity(), weeks));

        // The enable button's image reflects the confirmed schedule, not a pending save.
        mEnableTimerButton.setBackgroundResource(mPeriodTaskInfo.isEnable() ? R.drawable.switch_on
                : R.drawable.switch_off);
    }

    private class QueryTimerTask extends AsyncTask<Void, Void, BLStdControlResult> {

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // Reads the "ntlightper" schedule parameters once per resume, in the background.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("ntlightper");
            BLStdControlResult response = BLLet.Controller.dnaControl(mActivity.mDeviceInfo.getDid(),
                    null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            if (result != null && result.succeed()) {
                // initTimerView runs even when the query fails, so the view still shows the
                // previous or default schedule.
                mPeriodTaskInfo = BLDevCtrDataUtils.ntLightPeriodParse(result.getData());
            }
            initTimerView();
        }
    }

    private class SwtichControlTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set in onPreExecute on the UI thread before the background send starts, so the next
            // poll tick already sees it.
            mInSwitchControl = true;
            blProgressDialog = BLProgressDialog.createDialog(mActivity, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // Requests the inverse of the last known state. The actual state is then parsed from
            // the reply, not assumed.
            BLStdControlParam dataStr = BLDevCtrDataUtils.ntLightPwrSet(mSwitchStatus == 1 ? 0 : 1);
            BLStdControlResult response = BLLet.Controller.dnaControl(mActivity.mDeviceInfo.getDid(),
                    null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // The result is dropped if the activity is gone or finishing.
            if (mActivity == null) {
                return;
            }

            if (mActivity.isFinishing()) {
                return;
            }

            // Cleared before refreshView, because refreshView does nothing while the flag is set.
            mInSwitchControl = false;
            blProgressDialog.dismiss();

            if (result == null) {
                BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mActivity, BLNetworkErrorMsgUtils.codeMessage(mActivity, result.getStatus()));
            } else {
                // Uses the state the device reports in its reply instead of assuming the requested
                // one was applied.
                mSwitchStatus = BLDevCtrDataUtils.ntLightPwrParse(result.getData());
                refreshView();
            }
        }
    }

    private class SaveLightTask extends AsyncTask<BLSPPeriodTaskInfo, Void, BLStdControlResult> {

        private BLProgressDialog progressDialog;

        private BLSPPeriodTaskInfo periodTaskInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLSPPeriodTaskInfo... params) {
            // The start and done flags are cleared on every copy before sending, whatever values
            // the caller copied in.
            periodTaskInfo = params[0];
            periodTaskInfo.setStart(false);
            periodTaskInfo.setDone(false);
            BLStdControlParam dataStr = BLDevCtrDataUtils.ntLightPeriodTaskSet(periodTaskInfo);
            BLStdControlResult response = BLLet.Controller.dnaControl(mActivity.mDeviceInfo.getDid(), null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.succeed()) {
                // Saves that fail or get no reply leave mPeriodTaskInfo as it was, and the redraw
                // then shows the old schedule without any error message.
                mPeriodTaskInfo = periodTaskInfo;
            }
            initTimerView();
        }
    }
}
