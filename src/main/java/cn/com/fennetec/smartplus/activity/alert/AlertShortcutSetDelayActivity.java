/*
 * Shows a dialog-style screen for setting one delayed on/off timer on a smart plug with a circular
 * dial. In onCreate it reads the device and module from the intent. When a device is present,
 * QueryDeviceTimerTask reads the device's timer list and power state in the background, and its
 * onPostExecute calls initView to show the remaining delay and start a one-second countdown.
 * Dragging the dial stops the countdown and maps progress to seconds on a three-segment scale.
 * Releasing the dial, or confirming a reset, writes timer entry 0 back through SaveTimerTask.
 * mDelayTime is shared by the UI thread, the countdown Timer thread and the background tasks, and
 * onPause/onResume deduct the seconds spent away.
 */
package cn.com.fennetec.smartplus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.CircleProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlertShortcutSetDelayActivity extends BaseActivity {
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mBlModuleInfo;
    private Timer mDelayTimer;
    /**
     * Timer entries read from the device; only index 0 is interpreted or replaced, and the rest
     * are sent back unchanged on save.
     */
    private List<BLSPTimerTaskInfo> mTimerList = new ArrayList<>();

    private CircleProgressView mProgressView;
    private RelativeLayout mAlertBodyLayout;
    private TextView mDelayStateView;
    private TextView mDelayTimeView;

    /**
     * Target state the delayed timer switches the plug to, 1 for on and 0 for off; it starts at 1
     * until the query or the dial changes it.
     */
    private int mSwitchState = 1;

    /**
     * Remaining delay in seconds; the countdown thread decrements it, and when it drops below zero
     * initView resets it to 0.
     */
    private int mDelayTime;
    /**
     * Plug power state from the query; it stays 0 unless getPwrInfo returns a value.
     */
    private int mCurrentDeviceSwitchState;
    /**
     * Wall-clock millis at the last onPause; while it is still 0 the first onResume deducts the
     * whole epoch in seconds, so the delay clamps to 0.
     */
    long mOnPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_delay_layout);
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();
        setListener();
        mDelayTimeView.setText(formatTime(mDelayTime));
        mProgressView.setProgress(0);
        if (mDeviceInfo != null) {
            // Only with a device is the timer list queried, and that task's onPostExecute then
            // calls initView.
            new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

    }

    private void findView() {
        mAlertBodyLayout = (RelativeLayout) findViewById(R.id.body_layout);
        mProgressView = (CircleProgressView) findViewById(R.id.time_touch_view);
        mDelayStateView = (TextView) findViewById(R.id.deley_state_view);
        mDelayTimeView = (TextView) findViewById(R.id.deley_timer_view);
    }

    private void setListener() {
        mProgressView.setOnTouchCicleListener(new CircleProgressView.OnTouchCicleListener() {
            @Override
            public void onTouchUp(int progress) {
                // The progress argument is not used; mDelayTime already holds the value set during
                // onTouchMove.
                new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

            }

            @Override
            public void onTouchDown() {
                BLAlert.showDilog(AlertShortcutSetDelayActivity.this, R.string.str_common_hint, R.string.alter_delay_delete_tip,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                // The delay must switch the plug to the opposite of its current
                                // state, so a matching target is flipped; for example, plug on (1)
                                // with target 1 becomes 0 and is labelled close.
                                if (mSwitchState == mCurrentDeviceSwitchState) {
                                    mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
                                    mDelayStateView.setText(getString(R.string.str_appliances_delay)
                                            + getString(mSwitchState == 0 ? R.string.str_scene_batch_switch_close
                                            : R.string.str_scene_batch_switch_open));
                                }

                                // progressToTime(0) is 0, so SaveTimerTask writes an entry with
                                // both on and off disabled.
                                mDelayTime = progressToTime(0);
                                mDelayTimeView.setText(formatTime(mDelayTime));
                                new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        });
            }

            @Override
            public void onTouchMove(int progress) {
                // Stops the countdown so its ticks do not overwrite the value being dragged.
                stopDelayTimer();
                // Progress above 102 is ignored; 102 maps to (102-60)*1800+10800 = 86400 seconds,
                // a 24-hour cap.
                if (progress <= 102) {
                    if (mSwitchState == mCurrentDeviceSwitchState) {
                        mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
                        mDelayStateView.setText(getString(R.string.str_appliances_delay)
                                + getString(mSwitchState == 0 ? R.string.str_scene_batch_switch_close
                                : R.string.str_scene_batch_switch_open));
                    }

                    mDelayTime = progressToTime(progress);
                    mDelayTimeView.setText(formatTime(mDelayTime));
                }
            }
        });
        //外圆监听
        mProgressView.setOutCircleListener(new CircleProgressView.OutCircleListener() {
            @Override
            public void down() {
                finish();
            }
        });
    }

    /**
     * With a non-negative delay, this starts the countdown (a no-op if one is running) and labels
     * the target state. Otherwise it labels the opposite of the current power state and clamps the
     * delay to 0. The countdown calls it every second.
     */
    private void initView() {
        if (mDelayTime >= 0) {
            startDelayTimer();
            mDelayStateView.setText(getString(R.string.str_appliances_delay)
                    + getString(mSwitchState != 0 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close));

        } else {
            mDelayStateView.setText(getString(R.string.str_appliances_delay)
                    + getString(mCurrentDeviceSwitchState != 0 ? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
            mDelayTime = 0;
        }
        mDelayTimeView.setText(formatTime(mDelayTime));
        mProgressView.setProgress(timeToProgress(mDelayTime));
    }

    /**
     * Hours are not wrapped; 3725 gives 01:02:05 and 86400 gives 24:00:00.
     */
    private String formatTime(int previewTime) {
        int hour = previewTime / 3600;
        int min = (previewTime / 60) % 60;
        int sec = (previewTime % 60);
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Steps 0-30 are one minute each (up to 1800 s), 31-60 are five minutes each (up to 10800 s),
     * and later steps are thirty minutes each; 45 gives 15*300+1800 = 6300 s.
     */
    private int progressToTime(int progress) {
        if (progress <= 30) {
            return progress * 60;
        } else if (progress <= 60) {
            return (progress - 30) * 5 * 60 + 1800;
        } else {
            return (progress - 60) * 30 * 60 + 10800;
        }
    }

    /**
     * Inverse of progressToTime; integer division rounds down to the step, so 6299 s gives
     * 4499/300+30 = 44 and the dial moves only at step boundaries.
     */
    private int timeToProgress(int time) {
        if (time <= 1800) {
            return time / 60;
        } else if (time <= 10800) {
            return (time - 1800) / 5 / 60 + 30;
        } else {
            return (time - 10800) / 30 / 60 + 60;
        }

    }

    /**
     * Fires at once and then every 1000 ms on the Timer's own thread, posting UI work through
     * runOnUiThread. The null check keeps initView's per-tick call from creating a second timer.
     */
    private void startDelayTimer() {
        if (mDelayTimer == null) {
            mDelayTimer = new Timer();
            mDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mDelayTime >= 0) {
                        mDelayTime--;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView();
                            }
                        });
                    } else {
                        stopDelayTimer();
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDelayTimer();
    }

    /**
     * Nulling the field lets a later startDelayTimer create a fresh Timer, since a cancelled Timer
     * cannot be rescheduled.
     */
    private void stopDelayTimer() {
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOnPause = System.currentTimeMillis();
        stopDelayTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window is resized to the BLSettings dimensions on every resume.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);
        // For example, 300 s left and 90 s paused leaves 210 s, and a negative result clamps to 0.
        int diff = (int) ((System.currentTimeMillis() - mOnPause) / 1000);
        mDelayTime = mDelayTime - diff;
        if (mDelayTime < 0) {
            mDelayTime = 0;
        }
        startDelayTimer();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen through back().
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetDelayActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... param) {
            // Works on a copy, so mTimerList keeps the last read list if the save fails.
            List<BLSPTimerTaskInfo> timerList = new ArrayList<>();
            timerList.addAll(mTimerList);
            BLSPTimerTaskInfo newTaskInfo = new BLSPTimerTaskInfo();
            // Target time is now plus the delay plus the device's time offset, which the query
            // subtracts again. mDelayTime*1000 is int arithmetic, at most 86,400,000 for 24 hours.
            String dateString = BLDateUtils.getStringByFormat(System.currentTimeMillis() + (mDelayTime * 1000) + mDeviceInfo.getTimeDiff(), "yyyyMMdd-HHmmss");
            // Only the target side is enabled; the other side gets the literal string "null",
            // which the query treats as unset.
            if (mDelayTime > 0) {
                newTaskInfo.setOffenable(mSwitchState == 0);
                newTaskInfo.setOfftime(mSwitchState == 0 ? dateString : "null");
                newTaskInfo.setOnenable(mSwitchState == 1);
                newTaskInfo.setOntime(mSwitchState == 1 ? dateString : "null");

            } else {
                newTaskInfo.setOffenable(false);
                newTaskInfo.setOnenable(false);
                newTaskInfo.setOfftime("null");
                newTaskInfo.setOntime("null");
            }
            // Replaces entry 0, or adds it when the device had no timers.
            if (timerList.size() >= 1) {
                timerList.set(0, newTaskInfo);
            } else {
                timerList.add(newTaskInfo);
            }
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Dialog and toasts are skipped once the activity is finishing; success closes the
            // screen.
            if (!isFinishing()) {
                blProgressDialog.dismiss();
                if (result == null) {
                    BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, R.string.str_err_network);
                } else if (!result.succeed()) {
                    BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetDelayActivity.this, result.getStatus()));
                } else {
                    finish();
                }
            }
        }
    }

    class QueryDeviceTimerTask extends AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetDelayActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... param) {
            BLStdControlResult result = BLSmartPlugUtils.getTimeTask(mDeviceInfo);
            if (result != null && result.succeed()) {
                // mTimerList is rewritten here on the background thread before onPostExecute reads
                // state on the UI thread.
                mTimerList.clear();
                mTimerList.addAll(BLDevCtrDataUtils.timerTaskParse(result.getData()));
                long dateLong = 0;
                if (mTimerList.size() >= 1) {
                    // The on time is checked first, so when both on and off times are set, on wins
                    // and mSwitchState becomes 1.
                    if (mTimerList.get(0).getOntime() != null && !mTimerList.get(0).getOntime().equals("null")) {
                        dateLong = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOntime()) - mDeviceInfo.getTimeDiff();
                        mSwitchState = 1;
                    } else if (mTimerList.get(0).getOfftime() != null && !mTimerList.get(0).getOfftime().equals("null")) {
                        dateLong = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOfftime()) - mDeviceInfo.getTimeDiff();
                        mSwitchState = 0;
                    }
                    // Only a future time sets the delay; a past or absent time leaves mDelayTime
                    // unchanged.
                    if (dateLong != 0 && (dateLong - System.currentTimeMillis() > 0)) {
                        mDelayTime = (int) ((dateLong - System.currentTimeMillis()) / 1000);
                    }
                }
                Integer swtichState = BLSmartPlugUtils.getPwrInfo(mDeviceInfo.getDid());
                if (swtichState != null) {
                    mCurrentDeviceSwitchState = swtichState;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetDelayActivity.this, result.getStatus()));
            }
            // Runs even after a failed query, so the screen shows the default state and delay.
            initView();
        }
    }
}
