/*
 * Shows and manages the timer tasks stored on the device behind the current module, reading them
 * with a "rmtimer" status query through BLLet.Controller.dnaControl. QueryRmTimerListTask splits
 * the parsed tasks into sleep-curve timers and normal timers. Normal timers are shown in the list,
 * and sleep timers appear as one sleep row only when they form a complete curve. The list adapter
 * is backed by mNormalTimerList, so list positions double as indexes for editing and for
 * DeleteRmTimerListTask. Adding or modifying a timer opens an editor activity chosen by module
 * type. Returning through onNewIntent reloads the list.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.common.rm.RMSleepCurveTool;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.AcSleepCurvePointInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RMTimerListActivity extends TitleActivity {

    /**
     * Sleep-curve row; checkSleepLine shows it only when the latest query found a complete curve,
     * and a long press on it removes every sleep timer.
     */
    private FrameLayout mLayoutSleep;

    private PtrClassicFrameLayout mPtrClassicFrameLayout;

    private ListView mTimerListView;

    private RMTimerAdapter mRMTimerAdapter;

    private BLRoomInfo mRoomInfo;

    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDeviceInfo;

    /**
     * Upper bound read from the device profile limit "rmtimer" in init; it stays 0 when the
     * profile or the limit is missing, and then editTimerTask refuses every new timer because any
     * size is >= 0.
     */
    private int mMaxTimerTaskSize;

    /**
     * Copied from QueryRmTimerListTask.hasCompleteSleep after each query, including failed ones,
     * where it is false and so hides the sleep row.
     */
    private boolean mHasCompleteSleepCurve;

    /**
     * Sleep-curve timers from the last successful query; deleteSleepLine filters this list again
     * before deleting.
     */
    private List<BLRmPeriodTaskInfo> mSleepTimerList = new ArrayList<BLRmPeriodTaskInfo>();

    /**
     * The same list object is handed to RMTimerAdapter, so it must be cleared and refilled in
     * place followed by notifyDataSetChanged; assigning a new list would leave the adapter showing
     * the old one.
     */
    private List<BLRmPeriodTaskInfo> mNormalTimerList = new ArrayList<BLRmPeriodTaskInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_timer_list_layout);
        setTitle(R.string.str_appliances_more_timing);
        setBackWhiteVisible();
        // Both extras must be present: mModuleInfo is dereferenced right away for its did, and a
        // missing extra throws here.
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Cached device for the module; its time difference is read when rows are drawn and when
        // sleep timers are parsed.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        // Views must be bound before listeners are attached and before init starts the first
        // refresh, because those steps use the views.
        findView();
        setListener();
        init();

        // Started alongside the first refresh, on the shared full executor, and not waited for.
        new BLQueryDeviceTimeDiffTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                                                          mDeviceInfo);
    }

    private void findView() {
        mLayoutSleep = (FrameLayout) findViewById(R.id.layout_sleep);
        mPtrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(
                R.id.load_more_list_view_ptr_frame);
        mTimerListView = (ListView) findViewById(R.id.load_more_small_image_list_view);
    }

    private void setListener() {

        // The add button offers the choice between a delay timer and a period timer.
        setRightButtonOnClickListener(R.drawable.icon_add_circle_white, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showAddTimerAlert();
            }
        });

        // Long press on the sleep row asks for confirmation, then removes all sleep-curve timers
        // from the device.
        mLayoutSleep.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BLAlert.showDilog(RMTimerListActivity.this, R.string.str_common_hint,
                                  R.string.str_rm_ac_sleep_delete_tip, R.string.str_common_sure,
                                  R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                deleteSleepLine();
                            }
                        });
                return true;
            }
        });

        // A pull-down is only allowed when the list content itself can be pulled down, and each
        // refresh starts a new query task.
        mPtrClassicFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mTimerListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                new QueryRmTimerListTask().execute();
            }
        });

        // The long-pressed position indexes straight into mNormalTimerList because the adapter is
        // backed by that list.
        mTimerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                deleteTimer(position);
                return true;
            }
        });
    }

    private void showAddTimerAlert() {
        String[] deleteHints = new String[]{getString(R.string.str_appliances_add_delay),
                getString(R.string.str_appliances_add_period)};
        BLListAlert.showAlert(this, null, deleteHints, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                // Choice 0 is the delay entry and choice 1 the period entry; a null task tells the
                // editor to create a new timer.
                if (whichButton == 0) {
                    editTimerTask(null, true);
                } else {
                    editTimerTask(null, false);
                }
            }
        });
    }

    /**
     * Choice 0 opens the editor for the selected timer as a period task, and any other choice asks
     * for confirmation before deleting the timer at that position.
     */
    private void deleteTimer(final int position) {
        String[] deleteHints = new String[]{getString(R.string.str_common_modify),
                getString(R.string.str_common_delete)};
        BLListAlert.showAlert(this, null, deleteHints, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                if (whichButton == 0) {
                    editTimerTask(mNormalTimerList.get(position), false);
                } else {
                    BLAlert.showDilog(RMTimerListActivity.this,
                                      getString(R.string.str_common_hint),
                                      getString(R.string.str_settings_place_confirm_delete_member),
                                      getString(R.string.str_common_sure),
                                      getString(R.string.str_common_cancel),
                                      new BLDialogOnClickListener() {
                                          @Override
                                          public void onPositiveClick() {
                                              super.onPositiveClick();
                                              new DeleteRmTimerListTask()
                                                      .execute(position);
                                          }
                                      });
                }
            }
        });
    }

    private void editTimerTask(BLRmPeriodTaskInfo info, boolean isDelaytask) {
        // The limit applies only to new timers (null info); editing an existing one is never
        // blocked. For example, with a limit of 16 and 16 normal timers listed, adding shows the
        // "at most 16" toast.
        if (info == null && mNormalTimerList.size() >= mMaxTimerTaskSize) {
            BLCommonUtils.toastShow(this, getString(R.string.str_appliances_add_period_at_most,
                                                    mMaxTimerTaskSize));
        } else {
            BLModuleInfo moduleInfo = null;
            // An existing timer can only be edited once a module is attached to it; getView
            // attaches one when the first segment of the timer name matches a stored module.
            if (info != null && info.getModuleInfo() == null) {
                // 定时没有对应的模组，不做操作
                return;
            }
            if (info != null && info.getModuleInfo() != null) {
                if (info.getModuleInfo() != null) {
                    moduleInfo = info.getModuleInfo();
                }
            } else {
                // A new timer belongs to the module this page was opened for.
                moduleInfo = mModuleInfo;
            }

            Intent intent = new Intent();
            intent.putExtra("INTENT_OBJECT", info);
            intent.putExtra("INTENT_MODEL", moduleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_ACTION", isDelaytask);
            // Module type 10 opens the air-conditioner editor and every other type opens the
            // generic editor; timeName makes the same split when formatting names.
            if (moduleInfo.getType() == 10) {
                intent.setClass(this, RMTimerModuleAcSetActivity.class);
            } else {
                intent.setClass(this, RMTimerModuleOtherSetActivity.class);
            }
            startActivity(intent);
        }
    }

    /**
     * Reads the timer limit, wires the adapter to mNormalTimerList, then triggers the first load
     * through the pull-to-refresh frame.
     */
    private void init() {
        BLDevProfileInfo serviceResponse = BLProfileTools.queryProfileInfoByDid(
                mModuleInfo.getDid());

        if (serviceResponse != null) {
            List<Integer> count = serviceResponse.getLimitValue("rmtimer");
            if (count != null) {
                // Only the first value of the profile limit is used as the maximum count.
                mMaxTimerTaskSize = count.get(0);
            }
        }

        mRMTimerAdapter = new RMTimerAdapter(this, mNormalTimerList);
        mTimerListView.setAdapter(mRMTimerAdapter);

        mPtrClassicFrameLayout.setRefreshing();
    }

    /**
     * Coming back to this activity with a new intent, for example after an editor finishes,
     * reloads the timer list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPtrClassicFrameLayout.setRefreshing();
    }

    private void checkSleepLine() {
        if (mHasCompleteSleepCurve) {
            mLayoutSleep.setVisibility(View.VISIBLE);
        } else {
            mLayoutSleep.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the sleep timers one by one on a background executor while a progress dialog is
     * shown, then refreshes the list on success.
     */
    private void deleteSleepLine() {
        new AsyncTask<Void, Void, BLStdControlResult>() {
            private BLProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this,
                                                                R.string.deleting);
                mProgressDialog.show();
            }

            @Override
            protected BLStdControlResult doInBackground(Void... params) {
                List<BLRmPeriodTaskInfo> listSleep = RMSleepCurveTool.filterSleepTimer(
                        mSleepTimerList);

                // Preset with status 0, which is returned unchanged when the filter finds no sleep
                // timers.
                BLStdControlResult mDataResultInfo = new BLStdControlResult();
                mDataResultInfo.setStatus(0);
                for (BLRmPeriodTaskInfo periodTaskInfo : listSleep) {
                    BLStdControlParam delStr = BLDevCtrDataUtils.rmTimerTaskDel(
                            periodTaskInfo.getIndex());
                    mDataResultInfo = BLLet.Controller.dnaControl(mModuleInfo.getDid(),
                                                                  null, delStr);
                    // Stops at the first failed or missing response, so later sleep timers stay on
                    // the device and the failing result is what onPostExecute reports.
                    if (mDataResultInfo == null || !mDataResultInfo.succeed()) {
                        break;
                    }
                }
                return mDataResultInfo;
            }

            @Override
            protected void onPostExecute(BLStdControlResult response) {
                super.onPostExecute(response);
                // Results are acted on only while the dialog is still showing; the dialog is
                // dismissed in every case.
                if (mProgressDialog.isShowing()) {
                    if (response != null) {
                        if (response.succeed()) {
                            // On success the list is reloaded from the device, which also
                            // recomputes whether a sleep curve is left.
                            mPtrClassicFrameLayout.autoRefresh();
                        } else {
                            BLCommonUtils.toastShow(RMTimerListActivity.this,
                                                    BLNetworkErrorMsgUtils.codeMessage(
                                                            RMTimerListActivity.this,
                                                            response.getStatus()));
                        }
                    } else {
                        BLCommonUtils.toastShow(RMTimerListActivity.this,
                                                R.string.err_network);
                    }
                }
                mProgressDialog.dismiss();
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Adapter over mNormalTimerList that formats each timer's repeat days, local time and name,
     * and attaches the module found in the stored module table to the timer.
     */
    private class RMTimerAdapter extends ArrayAdapter<BLRmPeriodTaskInfo> {

        private BLModuleInfoDao moduleInfoDao;

        public RMTimerAdapter(Context context, List<BLRmPeriodTaskInfo> objects) {
            super(context, 0, 0, objects);
            try {
                // If the DAO cannot be created the exception is only printed and moduleInfoDao
                // stays null.
                moduleInfoDao = new BLModuleInfoDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Recycles rows through ViewHolder tags so each row is inflated only once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_timer_list_period_layout,
                                                          null);

                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name_view);
                viewHolder.weekView = (TextView) convertView.findViewById(R.id.weeks_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //星期
            viewHolder.weekView.setText(BLDateUtils.weeksDateString(RMTimerListActivity.this,
                                                                    getItem(position).getRepeat()));

            //时间
            java.util.Date date = BLDateUtils.strToDate(
                    BLDateUtils.toTime(getItem(position).getHour(), getItem(position).getMin(), 30),
                    "HH:mm:ss");
            // The task hour and minute, with 30 seconds added, are formatted and parsed back as
            // "HH:mm:ss", turned into milliseconds, shifted by the device time difference, and
            // shown as hours and minutes. For example, a task at 08:00 with a time difference of
            // 3600000 ms is shown one hour earlier, at 07:00.
            long phoneMills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(),
                                                       date.getSeconds());
            // Subtracting the difference turns the time stored on the device into the time shown
            // on the phone.
            long deviceMills = phoneMills - mDeviceInfo.getTimeDiff();
            java.util.Date phoneDate = new java.util.Date(deviceMills);
            StringBuffer time = new StringBuffer();
            time.append(BLDateUtils.toTime(phoneDate.getHours(), phoneDate.getMinutes()));
            time.append("  ");

            //名称
            String[] values = getItem(position).getName().split("\\.");
            // Names containing a dot are split into fields whose first field is a module id and
            // whose remaining fields describe the action, for example "M.1.26.1.2" for module M;
            // names without a dot are shown as they are.
            if (values.length > 1) {
                BLModuleInfo moduleInfo;
                try {
                    moduleInfo = moduleInfoDao.queryForId(values[0]);
                    // When the module is found, its name is appended to the time text and the
                    // remaining fields are turned into a readable action.
                    if (moduleInfo != null) {
                        getItem(position).setModuleInfo(moduleInfo);
                        time.append(moduleInfo.getName());
                        viewHolder.nameView.setText(timeName(moduleInfo, values));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                viewHolder.nameView.setText(getItem(position).getName());
            }

            viewHolder.timeView.setText(time.toString());

            return convertView;
        }

        /**
         * For air-conditioner modules (type 10), fields 1 to 4 are power, temperature, mode and
         * fan speed. Power 1 builds the "on" text, and any other power value gives the "off" text.
         * For other module types only field 1 is shown. Any parse error or missing field yields an
         * empty string. For example, fields 1, 26, 1, 2 give the "on" text with 26, the cooling
         * mode and medium fan.
         */
        private String timeName(BLModuleInfo moduleInfo, String[] vals) {
            StringBuffer val = new StringBuffer();
            try {
                if (moduleInfo.getType() == 10) {
                    String modeStr = null, windStr = null;
                    int pwr = Integer.parseInt(vals[1]);
                    int temp = Integer.parseInt(vals[2]);
                    int mode = Integer.parseInt(vals[3]);
                    int wind = Integer.parseInt(vals[4]);

                    if (pwr == 1) {
                        // Modes 0 to 4 map to auto, cooling, dehumidify, fan and heating; other
                        // values leave modeStr null.
                        switch (mode) {
                            case 0:
                                modeStr = getString(R.string.str_devices_mode_auto);
                                break;
                            case 1:
                                modeStr = getString(R.string.str_devices_mode_refrigeration);
                                break;
                            case 2:
                                modeStr = getString(R.string.str_devices_mode_dehumidification);
                                break;
                            case 3:
                                modeStr = getString(R.string.str_devices_mode_ventilation);
                                break;
                            case 4:
                                modeStr = getString(R.string.str_devices_mode_heating);
                                break;
                            default:
                                break;
                        }
                        // Fan speeds 0 to 3 map to auto, low, medium and high; other values leave
                        // windStr null.
                        switch (wind) {
                            case 0:
                                windStr = getString(R.string.str_devices_mode_auto);
                                break;
                            case 1:
                                windStr = getString(R.string.str_common_low);
                                break;
                            case 2:
                                windStr = getString(R.string.str_common_middle);
                                break;
                            case 3:
                                windStr = getString(R.string.str_common_high);
                                break;
                            default:
                                break;
                        }
                        val.append(
                                getString(R.string.str_devices_air_conditioner_timing_on, temp,
                                          modeStr, windStr));
                    } else {
                        val.append(getString(R.string.str_devices_air_conditioner_timing_off));
                    }
                } else {
                    val.append(vals[1]);
                }
            } catch (Exception e) {
                val = new StringBuffer();
                val.append("");
            }
            return val.toString();
        }

        /**
         * Holds the three text views of a recycled row so getView avoids repeated findViewById
         * calls.
         */
        private class ViewHolder {
            TextView nameView;
            TextView timeView;
            TextView weekView;
        }
    }

    /**
     * Queries the device's timer list in the background and hands the split lists to the UI thread
     * through its fields; they stay null when the query fails.
     */
    private class QueryRmTimerListTask extends AsyncTask<Void, Void, BLStdControlResult> {

        private List<BLRmPeriodTaskInfo> listNormalTimer;
        private List<BLRmPeriodTaskInfo> listSleepTimer;
        private boolean hasCompleteSleep = false;

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rmtimer");

            BLStdControlResult response = null;
            // Tries up to three times and stops at the first success; after three failures the
            // last response, possibly null, is kept.
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null,
                                                       dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }

            if (response != null && response.succeed()) {
                listNormalTimer = BLDevCtrDataUtils.rmPeriodTaskParse(response.getData());
                // Sleep timers are filtered out of the full parsed list; the curve is then checked
                // against the device time difference.
                listSleepTimer = RMSleepCurveTool.filterSleepTimer(listNormalTimer);
                if (listSleepTimer.size() != 0) {
                    List<AcSleepCurvePointInfo> list = RMSleepCurveTool
                            .parseToSleepCurveIfComplete(listSleepTimer,
                                                         mDeviceInfo.getTimeDiff());
                    // A null curve means the sleep timers are incomplete, so each one is deleted
                    // on the device without checking the result; hasCompleteSleep stays false and
                    // the sleep row is hidden.
                    if (list == null) {
                        // 睡眠曲线定时不完整，删除所有睡眠曲线定时
                        for (BLRmPeriodTaskInfo periodTaskInfo : listSleepTimer) {
                            BLStdControlParam delStr = BLDevCtrDataUtils
                                    .rmTimerTaskDel(
                                            periodTaskInfo.getIndex());
                            BLLet.Controller
                                    .dnaControl(mModuleInfo.getDid(),
                                                null,
                                                delStr);
                        }
                    } else {
                        hasCompleteSleep = true;
                    }
                }
                // Normal timers exclude sleep timers whether or not the curve is complete.
                listNormalTimer.removeAll(listSleepTimer);
            }
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The refresh indicator is stopped whatever the outcome.
            mPtrClassicFrameLayout.refreshComplete();
            mHasCompleteSleepCurve = hasCompleteSleep;
            if (result != null && result.succeed()) {
                // Shared lists are replaced only on success, so a failed query keeps the
                // previously shown timers.
                mNormalTimerList.clear();
                mSleepTimerList.clear();
                if (listNormalTimer != null) {
                    mNormalTimerList.addAll(listNormalTimer);
                }
                if (listSleepTimer != null) {
                    mSleepTimerList.addAll(listSleepTimer);
                }

                mRMTimerAdapter.notifyDataSetChanged();
            } else if (result != null) {
                // A response with a failing status shows the message mapped from its status code;
                // a null response shows the generic network error.
                BLCommonUtils.toastShow(RMTimerListActivity.this,
                                        BLNetworkErrorMsgUtils.codeMessage(RMTimerListActivity.this,
                                                                           result.getStatus()));
            } else {
                BLCommonUtils.toastShow(RMTimerListActivity.this, R.string.str_err_network);
            }
            // The sleep row is updated after every query, including failed ones.
            checkSleepLine();
        }
    }

    /**
     * Deletes one normal timer, found by list position, from the device and removes it locally
     * when the device accepts the deletion.
     */
    private class DeleteRmTimerListTask extends AsyncTask<Integer, Void, BLStdControlResult> {

        private int position;
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Integer... params) {
            // The position is kept in a field because onPostExecute removes the same index from
            // mNormalTimerList.
            position = params[0];
            BLRmPeriodTaskInfo taskInfo = mNormalTimerList.get(position);
            BLStdControlParam dataStr = BLDevCtrDataUtils.rmTimerTaskDel(taskInfo.getIndex());
            BLStdControlResult response = null;
            // Up to three attempts, stopping at the first successful response.
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null,
                                                       dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.succeed()) {
                // On success the row is removed locally instead of querying the device again.
                mNormalTimerList.remove(position);
                mRMTimerAdapter.notifyDataSetChanged();
            } else if (result != null) {
                BLCommonUtils.toastShow(RMTimerListActivity.this,
                                        BLNetworkErrorMsgUtils.codeMessage(RMTimerListActivity.this,
                                                                           result.getStatus()));
            } else {
                BLCommonUtils.toastShow(RMTimerListActivity.this, R.string.str_err_network);
            }

        }
    }
}
