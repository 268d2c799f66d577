/*
 * Keeps each device pid's script and UI resources current by asking BLLet.Controller for the
 * latest server version, comparing it with the version stored in a local SDK-info table, and
 * downloading only when the two differ or the local file is missing. Callers share one instance
 * and either block on downLoadDevUiScriptSync or call downLoadDevUiScriptAsync, which runs the
 * same sync method in a task on a cached thread pool. A map of running tasks stops a second
 * download for a pid already in flight. A list of completed pids lets later checks skip the
 * network while both files still exist.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLDownloadScriptResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadUIResult;
import cn.com.broadlink.sdk.result.controller.BLQueryResoureVersionResult;
import cn.com.broadlink.sdk.result.controller.BLResourceVersion;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.data.BLPidConstants;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLSdkInfoTableDao;
import cn.com.fennetec.smartplus.db.data.BLSDKInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLSDKUtils {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BLSDKUtils mBLSDKUtils;
    private Context mContext;
    /**
     * A cached pool lets several pids download in parallel instead of queuing on AsyncTask's
     * default serial executor.
     */
    private ExecutorService FULL_TASK_EXECUTOR;
    /**
     * Maps a pid to its running task: put when the task starts and removed in onPostExecute, so
     * downLoadDevUiScriptAsync runs at most one task per pid.
     */
    private HashMap<String, DownLoadDevUiScriptTak> mDownResoureMap = new HashMap<String, DownLoadDevUiScriptTak>();
    /**
     * Pids whose resources finished in this process; entries are only added here, never removed.
     */
    private List<String> mPidResoureDownMap = new ArrayList<String>();

    private BLSDKUtils(Context context) {
        this.mContext = context;
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    /**
     * The first call's context is kept; contexts passed on later calls are ignored.
     */
    public static BLSDKUtils getInstance(Context context) {
        if (mBLSDKUtils == null) {
            mBLSDKUtils = new BLSDKUtils(context);
        }
        return mBLSDKUtils;
    }

    /**
     * 异步下载SDK UI和script
     *
     * @param pid 设备pid
     */
    public void downLoadDevUiScriptAsync(String pid) {
        // A repeat request for a pid whose task is still running is dropped.
        if (!mDownResoureMap.containsKey(pid)) {
            DownLoadDevUiScriptTak devUiScriptTak = new DownLoadDevUiScriptTak();
            devUiScriptTak.executeOnExecutor(FULL_TASK_EXECUTOR, pid);
            mDownResoureMap.put(pid, devUiScriptTak);
        }
    }

    /**
     * 同步下载SDK UI和script
     *
     * @param pid 设备pid
     * @return 是否有资源下载成功或已是最新
     */
    public boolean downLoadDevUiScriptSync(String pid) {
        String luaPath = BLStorageUtils.getScriptAbsolutePath(pid);
        String h5Path = BLStorageUtils.getH5IndexPath(pid);
        boolean isDown = false;
        boolean isScriptCreate = false;
        // Fast path: a pid that finished before returns true with no network call, but only while
        // both the script file and the H5 index file exist; if either was deleted, the full check
        // runs again.
        if (mPidResoureDownMap.contains(pid)) {
            if (new File(luaPath).exists() && h5Path != null && new File(h5Path).exists()) {
                BLLog.d("BLResuore Check", pid + " is new version");
                return true;
            }
        }
        BLLog.d("BLResuore Check", pid + " downloading");
        // A null or empty pid gets no version query and returns false.
        if (!TextUtils.isEmpty(pid)) {
            BLLog.i("downLoadDevUiScript pid", "" + pid);
            // The script is handled first; a null version (query failed or returned no entries)
            // skips it and leaves isDown false.
            String luaVerion = queryDevLuaNewVerison(pid);
            if (luaVerion != null) {
                isDown = chekVerionAndDownloadScript(pid, luaVerion);
            }
            // For this fixed set of pids only the script is handled, so script success alone
            // records the pid and decides the result.
            if(pid.equals("0000000000000000000000001f270000") || pid.equals("0000000000000000000000002a270000")
                    || pid.equals("00000000000000000000000012270000") || pid.equals("00000000000000000000000021270000")
                    || pid.equals("00000000000000000000000014270000") || pid.equals("00000000000000000000000022270000")
                    || pid.equals("000000000000000000000000a3270000")){
                // 这些设备不需要下载UI
                if(isDown){
                    mPidResoureDownMap.add(pid);
                }
                return isDown;
            }

            String version = queryDevUiNewVerison(pid);
            if (version != null) {
                isScriptCreate = chekVerionAndDownloadUI(pid, version);
            }

            // The pid is recorded only when both parts succeed, yet the method returns true if
            // either did: script ok and UI failed returns true without recording, so the next call
            // checks again.
            if (isDown && isScriptCreate) {
                BLLog.d("BLResuore Check", pid + " download success");
                mPidResoureDownMap.add(pid);
            }
            return isDown || isScriptCreate;
        }
        return false;
    }

    /**
     * 检查版本并下载SDK UI
     *
     * @param pid        pid
     * @param uiVerison 服务器数据库版本
     */
    public boolean chekVerionAndDownloadUI(String pid,
                                                       String uiVerison) {
        try {
            // A null or empty server version returns false without touching the table or the
            // network.
            if (TextUtils.isEmpty(uiVerison)) {
                return false;
            }
            //查询本地的SDK版本;
            BLSDKInfo mSDKInfo = null;
            String mianHtmlPath = BLStorageUtils.getH5IndexPath(pid);
            // The stored record is consulted only when the H5 index file exists, so a missing file
            // forces a download even if the table says the version is current.
            if (mianHtmlPath != null && new File(mianHtmlPath).exists()) {
                BLSdkInfoTableDao mSdkInfoTableDao = new BLSdkInfoTableDao(
                        OpenHelperManager.getHelper(mContext,
                                DatabaseHelper.class));
                // Type 1 marks a UI record in the table; script records use type 0.
                mSDKInfo = mSdkInfoTableDao.querySDKInfo(1, pid);
            }
            // Example: the server reports "5" and the stored UI record says "5", so the method
            // returns true with no download; a stored "4" goes to the download branch instead.
            if (mSDKInfo != null && mSDKInfo.getVeriosn().equals(uiVerison)) {
                // 本地已有并版本相同
                return true;
            } else {

                // A null or empty save path counts as failure and falls through to return false
                // with the table unchanged.
                String savePath = downLoadUIHttp(pid);
                if (!TextUtils.isEmpty(savePath)) {
                    // Reusing the record that was found lets createOrUpdate replace its version
                    // instead of adding a second row for the same pid.
                    if (mSDKInfo == null) {
                        mSDKInfo = new BLSDKInfo();
                    }
                    mSDKInfo.setPid(pid);
                    mSDKInfo.setType(1);
                    mSDKInfo.setVeriosn(uiVerison);
                    BLSdkInfoTableDao mSdkInfoTableDao = new BLSdkInfoTableDao(
                            OpenHelperManager.getHelper(mContext,
                                    DatabaseHelper.class));
                    mSdkInfoTableDao.createOrUpdate(mSDKInfo);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from the DAO, the SDK or the comparison is logged and turned into a
            // false result.
            BLLog.e("download ui err", e.getMessage(), e);
        }
        return false;
    }

    /**
     * 检查版本并下载SDK script
     *
     * @param pid          pid
     * @param scriptVerison 服务器数据库版本
     */
    public boolean chekVerionAndDownloadScript(String pid,
                                                         String scriptVerison) {
        try {
            if (TextUtils.isEmpty(scriptVerison)) {
                return false;
            }
            //查询本地的SDK版本;
            BLSDKInfo mSDKInfo = null;
            String scriptPath = BLStorageUtils.getScriptAbsolutePath(pid);

            // Same rule as the UI check: without the script file on disk, the stored version is
            // ignored and the script is downloaded again.
            if (new File(scriptPath).exists()) {
                BLSdkInfoTableDao mSdkInfoTableDao = new BLSdkInfoTableDao(
                        OpenHelperManager.getHelper(mContext,
                                DatabaseHelper.class));
                mSDKInfo = mSdkInfoTableDao.querySDKInfo(0, pid);
            }

            if (mSDKInfo != null && mSDKInfo.getVeriosn().equals(scriptVerison)) {
                // 本地已有并版本相同
                return true;
            } else {
                // On success the pid's type 0 record is created or updated to the server version.
                String savePath = downLoadScriptHttp(pid);
                if (!TextUtils.isEmpty(savePath)) {
                    if (mSDKInfo == null) {
                        mSDKInfo = new BLSDKInfo();
                    }
                    mSDKInfo.setPid(pid);
                    mSDKInfo.setType(0);
                    mSDKInfo.setVeriosn(scriptVerison);
                    BLSdkInfoTableDao mSdkInfoTableDao = new BLSdkInfoTableDao(
                            OpenHelperManager.getHelper(mContext,
                                    DatabaseHelper.class));
                    mSdkInfoTableDao.createOrUpdate(mSDKInfo);
                    return true;
                }
            }
        } catch (Exception e) {
            // Errors are logged and reported as false, so callers treat them like a failed
            // download.
            BLLog.e("download sdk err", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the SDK's save path on success, or null when the result is null or not succeeded.
     */
    private String downLoadScriptHttp(String pid) {
        String result = null;
        BLLog.i("sdk unit info", "down [" + pid + "] device script");
        BLDownloadScriptResult ret = BLLet.Controller.downloadScript(pid);
        if (ret == null || !ret.succeed()) {
            BLLog.e("sdk unit info", "down [" + pid + "] device script fail");
        } else {
            result = ret.getSavePath();
        }
        return result;
    }

    /**
     * Same contract as downLoadScriptHttp, using the SDK's UI download.
     */
    private String downLoadUIHttp(String pid) {
        String result = null;
        BLLog.i("sdk unit info", "down [" + pid + "] device ui");
        BLDownloadUIResult ret = BLLet.Controller.downloadUI(pid);
        if (ret == null || !ret.succeed()) {
            BLLog.e("sdk unit info", "down [" + pid + "] device ui fail");
        } else {
            result = ret.getSavePath();
        }
        return result;
    }

    /**
     * The latest UI version is taken from the first entry of the result; failure or an empty list
     * gives null, which callers treat as nothing to download.
     */
    public String queryDevUiNewVerison(String pid) {
        String uiVersion = null;
        BLQueryResoureVersionResult uiResult = BLLet.Controller.queryUIVersion(pid);
        if (uiResult != null && uiResult.succeed() && uiResult.getVersions() != null && !uiResult.getVersions().isEmpty()) {
            uiVersion = uiResult.getVersions().get(0).getVersion();
        }
        return uiVersion;
    }

    /**
     * Same as queryDevUiNewVerison but for the script version, despite the local variable's name.
     */
    public String queryDevLuaNewVerison(String pid) {
        String uiVersion = null;
        BLQueryResoureVersionResult uiResult = BLLet.Controller.queryScriptVersion(pid);
        if (uiResult != null && uiResult.succeed() && uiResult.getVersions() != null && !uiResult.getVersions().isEmpty()) {
            uiVersion = uiResult.getVersions().get(0).getVersion();
        }
        return uiVersion;
    }

    /**
     * Makes one batched version query per resource kind, then checks each returned entry; pids
     * missing from a reply are not checked. Per-pid results are ignored, and every call blocks the
     * calling thread. Scripts are all handled before any UI.
     */
    public void batchCheckDevListResVersion(List<String> pids) {
        List<BLResourceVersion> luaVersions = queryDevListLuaNewVerison(pids);
        List<BLResourceVersion> uiVersions = queryDevListUiNewVerison(pids);
        if (luaVersions != null) {
            for (BLResourceVersion version : luaVersions) {
                String pid = version.getPid();
                chekVerionAndDownloadScript(pid, version.getVersion());
            }
        }
        if (uiVersions != null) {
            for (BLResourceVersion version : uiVersions) {
                String pid = version.getPid();
                // This skip set comes from unDownloadUI, which also covers every pid
                // BLPidConstants.isRM accepts and differs from the fixed list in
                // downLoadDevUiScriptSync.
                if(unDownloadUI(version.getPid())){
                    // 这些设备不需要下载UI
                    continue;
                }
                chekVerionAndDownloadUI(pid, version.getVersion());
            }
        }
    }

    private boolean unDownloadUI(String pid){
        return (pid.equals("0000000000000000000000001f270000")
                || BLPidConstants.isRM(pid)
                || pid.equals("00000000000000000000000021270000")
                || pid.equals("00000000000000000000000014270000")
                || pid.equals("00000000000000000000000022270000") || pid.equals("000000000000000000000000a3270000"));
    }

    /**
     * Returns the whole version list, or null when the call fails or returns no entries.
     */
    public List<BLResourceVersion> queryDevListUiNewVerison(List<String> pids) {
        List<BLResourceVersion> uiVersion = null;
        BLQueryResoureVersionResult uiResult = BLLet.Controller.queryUIVersion(pids);
        if (uiResult != null && uiResult.succeed() && uiResult.getVersions() != null && !uiResult.getVersions().isEmpty()) {
            uiVersion = uiResult.getVersions();
        }
        return uiVersion;
    }

    public List<BLResourceVersion> queryDevListLuaNewVerison(List<String> pids) {
        List<BLResourceVersion> uiVersion = null;
        BLQueryResoureVersionResult uiResult = BLLet.Controller.queryScriptVersion(pids);
        if (uiResult != null && uiResult.succeed() && uiResult.getVersions() != null && !uiResult.getVersions().isEmpty()) {
            uiVersion = uiResult.getVersions();
        }
        return uiVersion;
    }

    /**
     * Runs downLoadDevUiScriptSync off the main thread for the pid passed to executeOnExecutor.
     */
    public class DownLoadDevUiScriptTak extends AsyncTask<String, Void, Boolean> {
        private String pid;

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first parameter is used, and it must be present.
            this.pid = params[0];
            return downLoadDevUiScriptSync(pid);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread after the download ends, whatever its result, so a later
            // request for this pid can start a new task.
            mDownResoureMap.remove(pid);
        }
    }
}
