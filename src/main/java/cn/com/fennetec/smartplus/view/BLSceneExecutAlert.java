/*
 * Runs a scene step by step on a background AsyncTask while a dialog lists the steps and their
 * states. executeScene builds the adapter and the task, shows the dialog, and then starts the
 * task. For each step the task parses the extend JSON into a command item, counts down its delay,
 * and sends every command to that step's device. Progress reaches the UI thread as {step id,
 * state, remaining delay} triples, which onProgressUpdate writes into the adapter. Closing the
 * dialog in any way cancels the task, so the remaining steps are skipped.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import java.util.List;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.fennetec.smartplus.http.data.BLCustomSceneCmdParam;

/**
 * 场景执行框：按顺序执行场景的每一步，先倒数该步的延时，再向设备发送该步的全部命令，
 * 列表中显示每一步的状态（0 等待，1 执行中，2 失败，3 成功）
 */
public class BLSceneExecutAlert {

    private static final int STATE_EXECUTING = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_SUCCEED = 3;

    /** 延时倒数的刷新间隔（毫秒） */
    private static final int COUNT_DOWN_STEP = 100;

    private AlertDialog mDialog;
    private SceneContentAdapter mAdapter;
    private ExecuteSceneTask mExecuteTask;

    /**
     * @param autoDismiss 全部执行完后是否自动关闭
     */
    public void executeScene(Context context, String sceneName, List<BLModuleDevInfo> moduleDevList, boolean autoDismiss) {
        mAdapter = new SceneContentAdapter(context, moduleDevList);
        mExecuteTask = new ExecuteSceneTask(moduleDevList, autoDismiss);
        ListView listView = new ListView(context);
        listView.setAdapter(mAdapter);

        mDialog = new AlertDialog.Builder(context)
                .setTitle(sceneName)
                .setView(listView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // 关闭后不再执行剩下的步骤
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // cancel(false) does not interrupt a sleep or a control call already running. The
                // background loop checks isCancelled between sleeps of at most 100 ms and before
                // each step, so it stops at the next check. The OK button has no listener of its
                // own, so it just closes the dialog and ends up here too.
                mExecuteTask.cancel(false);
            }
        });
        mDialog.show();
        mExecuteTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private class ExecuteSceneTask extends AsyncTask<Void, Integer, Void> {
        private List<BLModuleDevInfo> mModuleDevList;
        private boolean mAutoDismiss;

        ExecuteSceneTask(List<BLModuleDevInfo> moduleDevList, boolean autoDismiss) {
            mModuleDevList = moduleDevList;
            mAutoDismiss = autoDismiss;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (BLModuleDevInfo moduleDevInfo : mModuleDevList) {
                if (isCancelled()) {
                    break;
                }
                // When parsing yields null, the step is reported failed with no delay and the loop
                // moves on to the next step.
                BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(moduleDevInfo.getExtend(), BLCutomSceneCmdItemInfo.class);
                if (cmdItemInfo == null) {
                    publishProgress(moduleDevInfo.getId(), STATE_FAILED, 0);
                    continue;
                }

                int delay = cmdItemInfo.getDelay();
                // Example with delay 250: publish 250 and sleep 100, publish 150 and sleep 100,
                // publish 50 and sleep 50. Delay is then -50 and the loop ends, so the shown
                // countdown falls by 100 per tick.
                while (delay > 0 && !isCancelled()) {
                    publishProgress(moduleDevInfo.getId(), STATE_EXECUTING, delay);
                    SystemClock.sleep(Math.min(COUNT_DOWN_STEP, delay));
                    delay -= COUNT_DOWN_STEP;
                }
                // If the task is cancelled during the countdown, the run ends before any command
                // of this step is sent.
                if (isCancelled()) {
                    break;
                }
                // Clears the remaining delay but keeps the executing state for the command phase.
                publishProgress(moduleDevInfo.getId(), STATE_EXECUTING, 0);

                // Every command is sent even after one fails. The step is reported succeeded only
                // if all results are non-null and succeed, so an empty command list counts as
                // success.
                boolean succeed = true;
                for (BLCustomSceneCmdParam cmdParam : cmdItemInfo.getCmdParamList()) {
                    BLStdControlResult result = BLLet.Controller.dnaControl(moduleDevInfo.getDid(), moduleDevInfo.getSdid(),
                            BLDevCtrDataUtils.setDevStatus(cmdParam));
                    if (result == null || !result.succeed()) {
                        succeed = false;
                    }
                }
                publishProgress(moduleDevInfo.getId(), succeed ? STATE_SUCCEED : STATE_FAILED, 0);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the step id, values[1] its state, and values[2] the remaining delay in
            // milliseconds.
            mAdapter.setExecuteStateMap(values[0], values[1]);
            mAdapter.setCmdDelayTimeMap(values[0], values[2]);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask calls onPostExecute only when the task was not cancelled, so this runs
            // only after every step has finished. isShowing skips a dialog that is already closed.
            if (mAutoDismiss && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }
}
