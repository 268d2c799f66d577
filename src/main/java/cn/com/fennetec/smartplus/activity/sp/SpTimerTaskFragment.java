/*
 * Shows a smart plug's scheduled tasks (one-shot timers, periodic, cycle and random tasks) and
 * lets the user add, edit, toggle and delete them on the device. A pull-to-refresh starts
 * GetTimerTask, which queries the device once for every task type enabled in init(). It parses the
 * reply into per-type fields and then republishes the combined list that backs the adapter. The
 * add and edit screens are started with request code 5, and a RESULT_OK reply triggers another
 * refresh. Delete and toggle tasks write the changed task data back to the device, working on the
 * same per-type lists and task objects that GetTimerTask fills.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.alert.AlertEditCycleTaskActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditDelayActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditRandTaskActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditRepeatTaskActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditTimerTaskActivity;
import cn.com.fennetec.smartplus.adapter.SPTimerTaskAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SpTimerTaskFragment extends BaseFragment {

    /**
     * Cap checked before adding a periodic task; init() replaces this default with the profile's
     * first "pertsk" limit value when the profile has one.
     */
    private int mMaxPeriodTaskSize = 8;

    /**
     * One-shot timer cap, used as "size < cap + 1" when adding; init() sets it to the profile's
     * first "tmrtsk" limit minus one. For example, a limit of 9 gives 8, so adding is allowed
     * while the list holds 0 to 8 entries.
     */
    private int mMaxTimerTaskSize = 8;

    private PtrClassicFrameLayout mPullToRefreshView;

    private ListView mTaskListView;

    private SPTimerTaskAdapter mSPTimerTaskAdapter;

    private SpMainActivity mActivity;

    /**
     * Combined rows for the adapter, in GetTimerTask's order: timers, periodic, random, cycle.
     * setAdapter hands this instance to the adapter, and GetTimerTask refills it in place with
     * clear/addAll.
     */
    private List<Object> mTaskList = new ArrayList<Object>();

    /**
     * Periodic tasks as read from the device; an entry's index here is the position sent as
     * INTENT_ACTION and the order written back by setPeriodTask.
     */
    private ArrayList<BLSPPeriodTaskInfo> mPeriodTaskList = new ArrayList<BLSPPeriodTaskInfo>();

    /**
     * One-shot timers as read from the device; holds the same instances that are placed in
     * mTaskList, which the identity lookups in queryTimerListPostion rely on.
     */
    private ArrayList<BLSPTimerTaskInfo> mTimerTaskList = new ArrayList<BLSPTimerTaskInfo>();

    /**
     * Null when the device reports no cycle task, which lets the add menu create one; otherwise a
     * second one is refused.
     */
    private BLSPCycleTaskInfo mCycleTaskInfo;

    private BLSPRandTaskInfo mRandTaskInfo;

    private Button mAddTaskButton;
    /**
     * Labels of the add menu built by init(); showSetTimerAlert identifies the chosen entry by
     * comparing its label with the string resources.
     */
    private String[] mTimerTaskItem;

    /**
     * Set from the activity's service ids; they decide both which add-menu entries exist and which
     * keys GetTimerTask queries.
     */
    private boolean mEnableTimerTask;
    private boolean mEnableRepeatTask;
    private boolean mEnableRandTask;
    private boolean mEnableCycleTask;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: views are found before listeners attach, flags and limits are read
        // before the adapter and refresh, and setRefreshing comes last so the first GetTimerTask
        // sees a fully built fragment.
        View view = inflater.inflate(R.layout.sp_timer_task_layout, container, false);
        mActivity = (SpMainActivity) getActivity();
        findView(view);
        setListener();
        init();
        setAdapter();
        mPullToRefreshView.setRefreshing();
        return view;
    }

    private void findView(View view) {
        mPullToRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.pull_view);
        mTaskListView = (ListView) view.findViewById(R.id.task_listview);
        mAddTaskButton = (Button) view.findViewById(R.id.btn_add_task);
    }

    private void setListener() {
        mPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull starts a fresh GetTimerTask on the default AsyncTask executor.
                new GetTimerTask().execute();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mTaskListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mTaskList, the same list the adapter draws, so the clicked
                // row and the task object match.
                editTask(position, mTaskList.get(position));
            }
        });
        mTaskListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the row's normal click does not also
                // open the editor.
                deleteTimeTask(mTaskList.get(position));
                return true;
            }
        });
        mAddTaskButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showSetTimerAlert();
            }
        });
    }

    private void setAdapter() {
        mSPTimerTaskAdapter = new SPTimerTaskAdapter(getActivity(), mActivity.mDeviceInfo, mTaskList);
        mTaskListView.setAdapter(mSPTimerTaskAdapter);
        mSPTimerTaskAdapter.setOnSwitchTaskEnableLister(new SPTimerTaskAdapter.OnSwitchTaskEnableLister() {
            @Override
            public void switchs(boolean enable, int position, Object timerTask) {
                if (timerTask instanceof BLSPTimerTaskInfo) {
                    BLSPTimerTaskInfo timerTaskInfo = (BLSPTimerTaskInfo) timerTask;
                    String time = null;
                    if (timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null") && timerTaskInfo.isOnenable()) {
                        time = timerTaskInfo.getOntime();
                    } else if (timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {
                        time = timerTaskInfo.getOfftime();
                    } else if (timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null")) {
                        time = timerTaskInfo.getOntime();
                    } else if (timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {
                        time = timerTaskInfo.getOfftime();
                    }
                    long onTime = 0;
                    if (!TextUtils.isEmpty(time)) {
                        // The device time is shifted by the device's time difference before it is
                        // compared with the phone clock. With no usable time, onTime stays 0, so
                        // the check below always opens the editor.
                        onTime = BLDateUtils.dateToMillisyyyyMMdd_HHmmss(time) - mActivity.mDeviceInfo.getTimeDiff();
                    }
                    // a task whose time has already passed is opened for editing instead of toggled
                    if (onTime < System.currentTimeMillis()) {
                        editTask(position, timerTaskInfo);
                        return;
                    }
                }
                // Non-timer tasks, and timers still in the future, are toggled on the device on
                // the application's FULL_TASK_EXECUTOR instead of the default executor.
                new EditTimerEnableTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, timerTask);
            }
        });
    }

    private void init() {
        // A null profile leaves both caps at their defaults of 8; only the first limit value is
        // read for each key.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());
        mEnableTimerTask = mActivity.hasSeviceId("tmrtsk");
        mEnableRepeatTask = mActivity.hasSeviceId("pertsk");
        mEnableRandTask = mActivity.hasSeviceId("randtsk");
        mEnableCycleTask = mActivity.hasSeviceId("cyctsk");

        // Menu order is once, period, cycle, security, which differs from the order in which
        // GetTimerTask adds rows.
        List<String> list = new ArrayList<String>();
        if (mEnableTimerTask) {
            if (profileInfo != null) {
                List<Integer> count = profileInfo.getLimitValue("tmrtsk");
                if (count != null) {
                    // Timer cap is the limit minus one (limit 8 gives 7), while the periodic cap
                    // below uses its limit unchanged.
                    mMaxTimerTaskSize = count.get(0) - 1;
                }
            }
            list.add(getString(R.string.str_sp_timing_once));
        }

        if (mEnableRepeatTask) {
            if (profileInfo != null) {
                List<Integer> count = profileInfo.getLimitValue("pertsk");
                if (count != null) {
                    mMaxPeriodTaskSize = count.get(0);
                }

            }
            list.add(getString(R.string.str_appliances_add_period));
        }
        if (mEnableCycleTask) {
            list.add(getString(R.string.str_appliances_add_cycle));
        }
        if (mEnableRandTask) {
            list.add(getString(R.string.str_appliances_add_security));
        }
        // BLListAlert takes a String array, so the collected labels are copied into one.
        mTimerTaskItem = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mTimerTaskItem[i] = list.get(i);
        }
    }

    /**
     * Opens the editor matching the task's class. A timer in row 0, the first row because timers
     * are added first, opens the delay editor; other timers open the timer editor. Timers and
     * periodic tasks also pass their index and the whole list; random and cycle tasks pass only
     * themselves. Objects of any other class are ignored, and request code 5 makes
     * onActivityResult refresh afterwards.
     */
    private void editTask(int position, Object taskInfo) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
        if (taskInfo instanceof BLSPTimerTaskInfo) {
            if (position == 0) {
                intent.setClass(getActivity(), AlertEditDelayActivity.class);
            } else {
                intent.setClass(getActivity(), AlertEditTimerTaskActivity.class);
            }
            intent.putExtra("INTENT_ACTION", queryTimerListPostion(taskInfo));
            intent.putExtra("INTENT_TASK", (BLSPTimerTaskInfo) taskInfo);
            intent.putExtra("INTENT_ARRAY", mTimerTaskList);
        } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
            intent.putExtra("INTENT_ACTION", queryPeriodListPostion(taskInfo));
            intent.putExtra("INTENT_TASK", (BLSPPeriodTaskInfo) taskInfo);
            intent.putExtra("INTENT_ARRAY", mPeriodTaskList);
            intent.setClass(getActivity(), AlertEditRepeatTaskActivity.class);
        } else if (taskInfo instanceof BLSPRandTaskInfo) {
            intent.putExtra("INTENT_TASK", (BLSPRandTaskInfo) taskInfo);
            intent.setClass(getActivity(), AlertEditRandTaskActivity.class);
        } else if (taskInfo instanceof BLSPCycleTaskInfo) {
            intent.putExtra("INTENT_TASK", (BLSPCycleTaskInfo) taskInfo);
            intent.setClass(getActivity(), AlertEditCycleTaskActivity.class);
        } else {
            return;
        }
        startActivityForResult(intent, 5);
    }

    private void deleteTimeTask(final Object taskInfo) {
        // Deletion starts only from the confirm button; cancelling leaves the device untouched.
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint),
                getString(R.string.str_settings_place_confirm_delete_member),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        new DeleteTimerTask().execute(taskInfo);
                    }
                });
    }

    /**
     * Compares with == rather than equals, so only the exact instance held in mTimerTaskList is
     * found. When no entry matches, the result is 0, which callers cannot tell apart from a real
     * first entry.
     */
    private int queryTimerListPostion(Object taskInfo) {
        for (int i = 0; i < mTimerTaskList.size(); i++) {
            if (taskInfo == mTimerTaskList.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same identity lookup over the periodic list, also falling back to 0 when absent.
     */
    private int queryPeriodListPostion(Object taskInfo) {
        for (int i = 0; i < mPeriodTaskList.size(); i++) {
            if (taskInfo == mPeriodTaskList.get(i)) {
                return i;
            }
        }
        return 0;
    }

    private void showSetTimerAlert() {

        // Each menu choice checks its own cap before starting an editor with request code 5;
        // hitting a cap shows a toast and starts nothing.
        BLListAlert.showAlert(getActivity(), null, mTimerTaskItem, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {

                // Set for the "once" entry, whose second dialog starts the editor from its own
                // buttons, so the shared start at the end must be skipped.
                boolean isPop = false;
                final Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
                if (mTimerTaskItem[whichButton].equals(getString(R.string.str_sp_timing_once))) {
                    isPop = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.str_appliances_timer_add_title));
                    builder.setMessage(getResources().getString(R.string.str_appliances_timer_once_msg));

                    builder.setNegativeButton(getResources().getString(R.string.str_sp_timing_once), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: with a cap of 8, a list of 8 timers may still open the
                            // editor, while 9 shows the "at most" toast with the value 8.
                            if (mTimerTaskList.size() < mMaxTimerTaskSize + 1) {
                                intent.putExtra("INTENT_ARRAY", mTimerTaskList);
                                intent.setClass(getActivity(), AlertEditTimerTaskActivity.class);
                                startActivityForResult(intent, 5);
                            } else {
                                BLCommonUtils.toastShow(getActivity(), getString(R.string.str_appliances_add_timing_at_most, mMaxTimerTaskSize));
                            }
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.str_appliances_add_delay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A delay can be added only when there are no one-shot timers at all.
                            if (mTimerTaskList.size() == 0) {
                                intent.putExtra("INTENT_ARRAY", mTimerTaskList);
                                intent.setClass(getActivity(), AlertEditDelayActivity.class);
                                startActivityForResult(intent, 5);
                            } else {
                                BLCommonUtils.toastShow(getActivity(), getString(R.string.str_appliances_add_delay_at_most));
                            }
                        }
                    });
                    builder.create().show();
                } else if (mTimerTaskItem[whichButton].equals(getString(R.string.str_appliances_add_period))) {
                    // With the default cap of 8, an eighth periodic task is allowed and a ninth is
                    // refused.
                    if (mPeriodTaskList.size() >= mMaxPeriodTaskSize) {
                        BLCommonUtils.toastShow(getActivity(), getString(R.string.str_appliances_add_period_at_most, mMaxPeriodTaskSize));
                        return;
                    }
                    intent.putExtra("INTENT_ARRAY", mPeriodTaskList);
                    intent.setClass(getActivity(), AlertEditRepeatTaskActivity.class);
                } else if (mTimerTaskItem[whichButton].equals(getString(R.string.str_appliances_add_cycle))) {
                    // Only one cycle task may exist, judged by mCycleTaskInfo being non-null after
                    // the last refresh.
                    if (mCycleTaskInfo != null) {
                        BLCommonUtils.toastShow(getActivity(), R.string.str_appliances_add_cycle_once_at_most);
                        return;
                    }
                    intent.setClass(getActivity(), AlertEditCycleTaskActivity.class);
                } else if (mTimerTaskItem[whichButton].equals(getString(R.string.str_appliances_add_security))) {
                    // Likewise, only one random task may exist.
                    if (mRandTaskInfo != null) {
                        BLCommonUtils.toastShow(getActivity(), R.string.str_appliances_add_security_once_at_most);
                        return;
                    }
                    intent.setClass(getActivity(), AlertEditRandTaskActivity.class);
                } else {
                    return;
                }
                if (!isPop) {
                    startActivityForResult(intent, 5);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only editors started here with code 5 that report RESULT_OK trigger a reload from the
        // device.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            mPullToRefreshView.setRefreshing();
        }
    }

    /**
     * Reads all enabled task types in one device query and parses each type from the same reply
     * data. The per-type lists and the random/cycle fields are replaced on the background thread.
     * The combined rows gather in taskList and reach mTaskList only in onPostExecute on the UI
     * thread.
     */
    private class GetTimerTask extends AsyncTask<Void, Void, Boolean> {

        private List<Object> taskList = new ArrayList<Object>();

        @Override
        protected Boolean doInBackground(Void... params) {

            List<String> paramsList = new ArrayList<String>();
            if (mEnableTimerTask) {
                paramsList.add("tmrtsk");
            }
            if (mEnableRepeatTask) {
                paramsList.add("pertsk");
            }
            if (mEnableRandTask) {
                paramsList.add("randtsk");
            }
            if (mEnableCycleTask) {
                paramsList.add("cyctsk");
            }
            // Only keys of enabled services are requested, in the same flag order used below to
            // parse the reply.
            BLStdControlParam queryStr = BLDevCtrDataUtils.getDevStatus(paramsList);

            BLStdControlResult result = BLLet.Controller.dnaControl(mActivity.mDeviceInfo.getDid(), null,
                    queryStr);

            // A null or failed result skips parsing completely, keeping the previous lists and
            // fields.
            if (result != null && result.succeed()) {

                if (mEnableTimerTask) {
                    List<BLSPTimerTaskInfo> timetList = BLDevCtrDataUtils.timerTaskParse(result.getData());
                    taskList.addAll(timetList);
                    mTimerTaskList.clear();
                    mTimerTaskList.addAll(timetList);
                }
                if (mEnableRepeatTask) {
                    List<BLSPPeriodTaskInfo> periodList = BLDevCtrDataUtils.periodTaskParse(result.getData());
                    taskList.addAll(periodList);
                    mPeriodTaskList.clear();
                    mPeriodTaskList.addAll(periodList);
                }
                if (mEnableRandTask) {
                    BLSPRandTaskInfo randTask = BLDevCtrDataUtils.randTaskParse(result.getData());
                    // A random task counts as present when its start or end time is not the string
                    // "null"; otherwise the field is cleared so the add menu allows a new one.
                    if (randTask != null && (!randTask.getStarttime().equals("null") || !randTask.getEndtime().equals("null"))) {
                        mRandTaskInfo = randTask;
                        taskList.add(randTask);
                    } else {
                        mRandTaskInfo = null;
                    }
                }
                if (mEnableCycleTask) {
                    BLSPCycleTaskInfo cycleTask = BLDevCtrDataUtils.cycleTaskParse(result.getData());
                    // Same presence rule for the cycle task; DeleteTimerTask writes "null" into
                    // both times so a deleted task reads as absent.
                    if (cycleTask != null && (!cycleTask.getStarttime().equals("null") || !cycleTask.getEndtime().equals("null"))) {
                        mCycleTaskInfo = cycleTask;
                        taskList.add(cycleTask);
                    } else {
                        mCycleTaskInfo = null;
                    }

                }
                return true;
            }


            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The spinner is stopped whether or not the query succeeded; only a success replaces
            // the rows.
            mPullToRefreshView.refreshComplete();
            if (result) {
                mTaskList.clear();
                mTaskList.addAll(taskList);
                mSPTimerTaskAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For timers and periodic tasks, copies the current list, drops the chosen entry and writes
     * the rest to the device, so the shared lists change only on the next refresh. Random and
     * cycle tasks are instead disabled and given "null" times in place. An exception or an unknown
     * type yields null, and nothing is refreshed.
     */
    private class DeleteTimerTask extends AsyncTask<Object, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Object... params) {
            try {
                Object taskInfo = params[0];
                if (taskInfo instanceof BLSPTimerTaskInfo) {
                    int position = queryTimerListPostion(taskInfo);
                    ArrayList<BLSPTimerTaskInfo> timerlist = new ArrayList<BLSPTimerTaskInfo>();
                    timerlist.addAll(mTimerTaskList);
                    // Removes by index, the one found by identity lookup, so a task not found in
                    // the list would drop index 0.
                    timerlist.remove(position);
                    return BLSmartPlugUtils.setTimeTask(mActivity.mDeviceInfo, timerlist);
                } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
                    int position = queryPeriodListPostion(taskInfo);
                    ArrayList<BLSPPeriodTaskInfo> periodTaskList = new ArrayList<BLSPPeriodTaskInfo>();
                    periodTaskList.addAll(mPeriodTaskList);
                    periodTaskList.remove(position);
                    return BLSmartPlugUtils.setPeriodTask(mActivity.mDeviceInfo, periodTaskList);
                } else if (taskInfo instanceof BLSPRandTaskInfo) {
                    // Changes the shared random task object, the same instance shown in mTaskList,
                    // before sending it.
                    mRandTaskInfo.setEnable(false);
                    mRandTaskInfo.setStarttime("null");
                    mRandTaskInfo.setEndtime("null");
                    return BLSmartPlugUtils.setRandTask(mActivity.mDeviceInfo, mRandTaskInfo);
                } else if (taskInfo instanceof BLSPCycleTaskInfo) {
                    mCycleTaskInfo.setEnable(false);
                    mCycleTaskInfo.setStarttime("null");
                    mCycleTaskInfo.setEndtime("null");
                    return BLSmartPlugUtils.setCycleTask(mActivity.mDeviceInfo, mCycleTaskInfo);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A successful write reloads from the device so the list reflects what the device now
            // holds.
            if (result != null && result.succeed()) {
                mPullToRefreshView.setRefreshing();
            }
        }
    }

    /**
     * Toggles one task's enabled state in the shared objects and writes the whole list or task to
     * the device. If the write fails, the previous state is put back before returning false. The
     * adapter is notified afterwards either way, so it shows the new or the restored state without
     * a reload.
     */
    private class EditTimerEnableTask extends AsyncTask<Object, Void, Boolean> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                Object taskInfo = params[0];
                if (taskInfo instanceof BLSPTimerTaskInfo) {
                    int position = queryTimerListPostion(taskInfo);
                    BLSPTimerTaskInfo blspTimerTaskInfo = mTimerTaskList.get(position);
                    // The original flags are saved so that a failed write can restore them
                    // exactly.
                    boolean onEnable = blspTimerTaskInfo.isOnenable();
                    boolean offEnable = blspTimerTaskInfo.isOffenable();
                    // If either side is enabled, both are switched off; otherwise each side is
                    // switched on only when it has a time. For example, a set on time and an off
                    // time of "null" enables only the on side.
                    if (blspTimerTaskInfo.isOnenable() || blspTimerTaskInfo.isOffenable()) {
                        blspTimerTaskInfo.setOffenable(false);
                        blspTimerTaskInfo.setOnenable(false);
                    } else {
                        if (!(blspTimerTaskInfo.getOntime() == null || blspTimerTaskInfo.getOntime().equals("null"))) {
                            blspTimerTaskInfo.setOnenable(true);
                        } else {
                            blspTimerTaskInfo.setOnenable(false);
                        }

                        if (!(blspTimerTaskInfo.getOfftime() == null || blspTimerTaskInfo.getOfftime().equals("null"))) {
                            blspTimerTaskInfo.setOffenable(true);
                        } else {
                            blspTimerTaskInfo.setOffenable(false);
                        }
                    }
                    BLBaseResult result = BLSmartPlugUtils.setTimeTask(mActivity.mDeviceInfo, mTimerTaskList);
                    if (result != null && result.succeed()) {
                        return true;
                    }
                    blspTimerTaskInfo.setOnenable(onEnable);
                    blspTimerTaskInfo.setOffenable(offEnable);
                } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
                    int position = queryPeriodListPostion(taskInfo);

                    BLSPPeriodTaskInfo blspPeriodTaskInfo = mPeriodTaskList.get(position);
                    blspPeriodTaskInfo.setEnable(!blspPeriodTaskInfo.isEnable());
                    // Start and done flags are cleared along with the toggle before the list is
                    // sent.
                    blspPeriodTaskInfo.setStart(false);
                    blspPeriodTaskInfo.setDone(false);
                    BLBaseResult result = BLSmartPlugUtils.setPeriodTask(mActivity.mDeviceInfo, mPeriodTaskList);
                    if (result != null && result.succeed()) {
                        return true;
                    }
                    // Enable was flipped before the write, so flipping it once more restores the
                    // value it had before the toggle.
                    blspPeriodTaskInfo.setEnable(blspPeriodTaskInfo.isEnable() ? false : true);
                } else if (taskInfo instanceof BLSPRandTaskInfo) {
                    mRandTaskInfo.setEnable(!mRandTaskInfo.isEnable());
                    BLBaseResult result = BLSmartPlugUtils.setRandTask(mActivity.mDeviceInfo, mRandTaskInfo);
                    if (result != null && result.succeed()) {
                        return true;
                    }
                    mRandTaskInfo.setEnable(mRandTaskInfo.isEnable() ? false : true);
                } else if (taskInfo instanceof BLSPCycleTaskInfo) {
                    mCycleTaskInfo.setEnable(!mCycleTaskInfo.isEnable());
                    BLBaseResult result = BLSmartPlugUtils.setCycleTask(mActivity.mDeviceInfo, mCycleTaskInfo);
                    if (result != null && result.succeed()) {
                        return true;
                    }
                    mCycleTaskInfo.setEnable(mCycleTaskInfo.isEnable() ? false : true);
                }
                // Reached after a failed write or for a class that matches none of the four task
                // types.
                return false;
            } catch (Exception e) {

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();

            // No reload follows; the rows are redrawn from the objects as they stand after the
            // toggle or its rollback.
            mSPTimerTaskAdapter.notifyDataSetChanged();
        }
    }
}
