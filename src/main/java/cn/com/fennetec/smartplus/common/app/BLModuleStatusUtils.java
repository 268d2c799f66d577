/*
 * Reads a module's current device value and maps it to a stored status record. queryStatus runs
 * the read on an AsyncTask and allows at most one task per module id at a time. When the task
 * ends, onPostExecute frees that id, resolves the status for a non-null value through
 * queryStatusInfo, and calls the listener. Status records are loaded from the DB per module on
 * first use and cached until deleteCaCheModuleStatus drops them.
 */
package cn.com.fennetec.smartplus.common.app;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleStatusInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;

import java.util.HashMap;
import java.util.List;

public class BLModuleStatusUtils {
    private static BLModuleStatusUtils blModuleStatusUtils = null;
    /**
     * Module id mapped to a table from each value to its status record.
     */
    private HashMap<String, HashMap<Integer, BLModuleStatusInfo>> mModeStateMap = new HashMap<String, HashMap<Integer, BLModuleStatusInfo>>();
    /**
     * Module ids with a task in flight. Entries are removed in onPostExecute.
     */
    private HashMap<String, QueryStatusTask> mTaskManager = new HashMap<String, QueryStatusTask>();

    /**
     * Called from onPostExecute, which runs on the main thread.
     */
    public interface OnQueryListener {
        void success(BLModuleInfo blModuleInfo, int value, BLModuleStatusInfo blModuleStatusInfo);
    }

    public static BLModuleStatusUtils getInstance() {
        if (blModuleStatusUtils == null)
            blModuleStatusUtils = new BLModuleStatusUtils();
        return blModuleStatusUtils;
    }

    /**
     * 异步请求模块状态， 在 onQueryListener中接受数据
     *
     * @param helper
     * @param blModuleInfo
     * @param onQueryListener
     */
    public void queryStatus(DatabaseHelper helper, final BLModuleInfo blModuleInfo, OnQueryListener onQueryListener) {

        // A request for a module that already has a task running is dropped, so its listener is
        // never called.
        if (blModuleInfo == null || mTaskManager.containsKey(blModuleInfo.getModuleId()))
            return;
        QueryStatusTask task = new QueryStatusTask(helper, onQueryListener);
        mTaskManager.put(blModuleInfo.getModuleId(), task);
        task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, blModuleInfo);
    }

    /**
     * 根据模块和值获取模块状态
     *
     * @param helper
     * @param blModuleInfo
     * @param currentValue
     * @return
     */
    public BLModuleStatusInfo queryStatusInfo(DatabaseHelper helper, final BLModuleInfo blModuleInfo, Integer currentValue) {

        try {
            if (currentValue == null) return null;

            // The DB list is read only once per module. Later DB changes are not seen until the
            // cache entry is deleted. If two records share a value, the later one wins. Any
            // exception, such as a null module, gives null.
            HashMap<Integer, BLModuleStatusInfo> statuMap = mModeStateMap.get(blModuleInfo.getModuleId());

            if (statuMap == null) {
                statuMap = new HashMap<Integer, BLModuleStatusInfo>();
                BLModuleStatusInfoDao moduleStatusInfoDao = new BLModuleStatusInfoDao(helper);
                List<BLModuleStatusInfo> list = moduleStatusInfoDao.queryByMoudelId(blModuleInfo.getModuleId());
                for (BLModuleStatusInfo moduleStatusInfo : list) {
                    statuMap.put(moduleStatusInfo.getValue(), moduleStatusInfo);
                }
                mModeStateMap.put(blModuleInfo.getModuleId(), statuMap);
            }

            return statuMap.get(currentValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据设备id获取值
     *
     * @param blModuleInfo
     * @return
     */
    public Integer queryModuleStatuValueSync(BLModuleInfo blModuleInfo) {
        String devId = "";
        // The sub-device id is preferred over the did when choosing the profile.
        if (TextUtils.isEmpty(blModuleInfo.getSubDevId()))
            devId = blModuleInfo.getDid();
        else
            devId = blModuleInfo.getSubDevId();

        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(devId);
        if (devProfileInfo == null)
            return null;
        Integer value = null;
        // Only profiles whose first suid lists "pwr" are read. Every other profile gives null.
        if (devProfileInfo != null && ((BLDevSuidInfo) devProfileInfo.getSuids().get(0)).getIntfsList().contains("pwr")) {
            value = querySPModuleStateSync(blModuleInfo);
        }
        return value;
    }

    private Integer querySPModuleStateSync(BLModuleInfo blModuleInfo) {
        // Reads the power state by the module's did, even when the profile came from the
        // sub-device id.
        return BLSmartPlugUtils.getPwrInfo(blModuleInfo.getDid());
    }


    @SuppressLint("UseSparseArrays")
    private class QueryStatusTask extends AsyncTask<BLModuleInfo, Void, Integer> {
        private OnQueryListener onQueryListener;
        private BLModuleInfo moduleInfo;
        private DatabaseHelper helper;

        public QueryStatusTask(DatabaseHelper helper, OnQueryListener onQueryListener) {
            this.helper = helper;
            this.onQueryListener = onQueryListener;
        }

        @Override
        protected Integer doInBackground(BLModuleInfo... params) {
            moduleInfo = params[0];
            return queryModuleStatuValueSync(moduleInfo);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The id is freed before the callback, so the listener can queue a new query. It is
            // freed even when the result is null.
            mTaskManager.remove(moduleInfo.getModuleId());
            if (result != null && onQueryListener != null) {
                BLModuleStatusInfo blModuleStatusInfo = queryStatusInfo(helper, moduleInfo, result);
                onQueryListener.success(moduleInfo, result, blModuleStatusInfo);
            }
        }
    }

    public void deleteCaCheModuleStatus(String moduleId) {
        mModeStateMap.remove(moduleId);
    }

    public void deleteCaCheModuleStatus() {
        mModeStateMap.clear();
    }

}
