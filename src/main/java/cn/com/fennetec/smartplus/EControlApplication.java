/*
 * Boots the app's shared services and holds app-wide state. attachBaseContext installs MultiDex,
 * but onCreate does no setup of its own, so init (executor, SDK helpers, screen metrics, folders,
 * third-party libraries, crash handler) and initEControlSDK (device SDK, managers, scan listener)
 * run only when something calls them. Device scan results flow from the SDK listener into
 * mBLDeviceManager. finish tears those pieces down, and it also runs when an APK update finishes,
 * just before the process exits. updateApk and stopUpdate share the single mAPPUpdateTask slot, so
 * only one download runs at a time.
 */
package cn.com.fennetec.smartplus;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.widget.RemoteViews;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCrashHandler;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDeviceManager;
import cn.com.fennetec.smartplus.common.app.BLFamilyManager;
import cn.com.fennetec.smartplus.common.app.BLSDKUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLDownLoadAccessser;
import cn.com.fennetec.smartplus.http.DownloadParameter;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;

import com.facebook.FacebookSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

public class EControlApplication extends Application {

    /**
     * The update task in flight, or null. updateApk starts a task only when this is null, and both
     * stopUpdate and the task's onPostExecute reset it so a later call can start again.
     */
    private APPUpdateTask mAPPUpdateTask;
    /**
     * Activities that finishAllActivity closes. Nothing in this class adds to the list, and finish
     * clears it after closing them.
     */
    public List<Activity> mActivityList = new ArrayList<Activity>();
    public BLDeviceManager mBLDeviceManager;
    public BLFamilyManager mBLFamilyManager;
    public static double mLongitude;
    public static double mLatitude;
    public static String mGPSAddress;
    public static String mGPSCity;

    /**
     * Shared cached thread pool; it stays null until init runs.
     */
    public static ExecutorService FULL_TASK_EXECUTOR;
    public BLSDKUtils mBLSDKUtils;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The crash handler is set up last, after appFolderCreate has run BLStorageUtils.init.
     * AppContents and BLSDKUtils receive this context before anything else runs.
     */
    public void init() {
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
        mBLSDKUtils = BLSDKUtils.getInstance(EControlApplication.this);
        // 获取application级别的数据
        AppContents.init(this);
        initAppInfo();
        initThridSDK();
        initCarshHandler();
    }

    private void initThridSDK() {
        //初始化Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        //初始化SQLCipher
        SQLiteDatabase.loadLibs(this);
    }

    /**
     * The timeout and log-level settings go to the SDK as strings. BLLet.init must come first
     * because BLApiUrls.init reads BLLet.getLicenseId(). The managers are created before the
     * listener is registered so that onDeviceUpdate can reach mBLDeviceManager.
     */
    public void initEControlSDK() {
        BLConfigParam configParam = new BLConfigParam();
        configParam.put("CONTROLLER_LOCAL_TIMEOUT", String.valueOf(3000));
        configParam.put("CONTROLLER_REMOTE_TIMEOUT", String.valueOf(5000));
        configParam.put("CONTROLLER_JNI_LOG_LEVEL", String.valueOf(0));
        BLLet.init(EControlApplication.this, BuildConfig.License, BuildConfig.ChannelID, configParam);
        // 关闭SDK Log
        BLLet.DebugLog.off();
        BLApiUrls.init(BLLet.getLicenseId());
        mBLDeviceManager = BLDeviceManager.getInstance(this);
        mBLFamilyManager = BLFamilyManager.getInstance(this);
        // 启动扫描
        BLLet.Controller.startProbe(3000);
        // 设置扫描监听
        BLLet.Controller.setOnDeviceScanListener(new BLDeviceScanListener() {

            @Override
            public boolean shouldAdd(BLDNADevice dnaDevice) {
                return false;
            }

            @Override
            public void onDeviceUpdate(BLDNADevice dnaDevice, boolean isNewDevice) {
                // finish sets mBLDeviceManager to null, so scan callbacks that arrive afterwards
                // are dropped here instead of throwing.
                if (mBLDeviceManager != null) {
                    mBLDeviceManager.scanNewDevice(dnaDevice, isNewDevice);
                }
            }
        });
    }

    private void initCarshHandler() {
        BLCrashHandler blCrashHandler = BLCrashHandler.getInstance();
        blCrashHandler.init(this);
        blCrashHandler.setLogSavePath(BLStorageUtils.CRASH_LOG_PATH);
    }

    private void initAppInfo() {
        // 获得手机窗口信息
        queryPhoneWindowInfo();

        // 创建APP相关文件夹
        appFolderCreate();
    }

    /**
     * Stores the screen size in portrait terms, with height never below width. For example, a
     * landscape reading gives P_HEIGHT 1080 and P_WIDTH 1920; since 1080 < 1920 they swap to 1920
     * and 1080.
     */
    private void queryPhoneWindowInfo() {
        BLSettings.P_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        BLSettings.P_WIDTH = getResources().getDisplayMetrics().widthPixels;
        if (BLSettings.P_HEIGHT < BLSettings.P_WIDTH) {
            int p_Temp = BLSettings.P_HEIGHT;
            BLSettings.P_HEIGHT = BLSettings.P_WIDTH;
            BLSettings.P_WIDTH = p_Temp;
        }
        BLSettings.STATUS_HEIGHT = getStatusBarHeight();
        BLSettings.NAVIGATION_HEIGHT = getNavigationBarHeight();
    }

    public void appFolderCreate() {
        BLStorageUtils.init(this);
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name and converts it to pixels.
     */
    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Reads the status_bar_height resource id by reflection from the platform's internal R$dimen
     * class, then resolves it to pixels. Any failure along the way is swallowed and 0 is returned.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            Field field = clazz.getField("status_bar_height");
            int temp = Integer.parseInt(field.get(object).toString());
            statusBarHeight = getResources().getDimensionPixelSize(temp);
        } catch (Exception e) {
        }
        return statusBarHeight;
    }

    /**
     * Teardown order: stop the SDK controller, close all tracked activities, empty the list,
     * destroy and null the device manager (which the scan listener checks), then delete the cache
     * directory. The update task calls this before System.exit.
     */
    public void finish() {
        BLLet.Controller.finish();
        finishAllActivity();
        mActivityList.clear();
        mBLDeviceManager.destory();
        mBLDeviceManager = null;
        BLFileUtils.deleteFile(new File(BLStorageUtils.CACHE_PATH));
    }

    public void finishAllActivity() {
        for (Activity activity : mActivityList) {
            activity.finish();
        }
    }

    public void updateApk(String url) {
        if (mAPPUpdateTask == null) {
            mAPPUpdateTask = new APPUpdateTask();
            mAPPUpdateTask.execute(url);
        }
    }

    public void stopUpdate() {
        if (mAPPUpdateTask != null) {
            mAPPUpdateTask.stop();
            mAPPUpdateTask = null;
        }
    }

    /**
     * Downloads an APK in the background and mirrors percent progress in an ongoing notification.
     * It then launches the package installer on the downloaded file and shuts the app down.
     */
    public class APPUpdateTask extends AsyncTask<String, Integer, File> {

        private BLDownLoadAccessser mApkAccessor;
        private Notification mNotification;
        /**
         * A single fixed id, so every notify and cancel call targets the same notification.
         */
        private int NOTIFICATION_ID_UPDATE = 1;
        private NotificationManager mNotificationManager;

        public APPUpdateTask() {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        protected void onPreExecute() {
            // 1.实例化一个通知，指定图标、概要、时间
            mNotification = new Notification(R.drawable.icon, getString(R.string.update_title, 0), System.currentTimeMillis());
            // FLAG_NO_CLEAR stops the user from swiping the progress notification away. It is
            // removed only by cancel in onPostExecute or stop.
            mNotification.flags = Notification.FLAG_NO_CLEAR;
            // 2.指定通知的标题、内容，通过PendingIntent来告知用户需要什么信息
            mNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
            mNotification.contentView.setTextViewText(R.id.notify_text, getString(R.string.update_content, 0));
            mNotification.contentView.setProgressBar(R.id.notify_pb, 100, 0, false);

            Intent notificationIntent = new Intent(EControlApplication.this, BaseActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // PendingIntent到开始一个新的活动，你需要调用activity方法。
            mNotification.contentIntent = PendingIntent.getActivity(EControlApplication.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 3.把通知交给NotificationManager管理
            mNotificationManager.notify(NOTIFICATION_ID_UPDATE, mNotification);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a percentage from 0 to 100 produced in doInBackground. It is used both
            // in the text and as the bar position against a maximum of 100.
            mNotification.contentView.setTextViewText(R.id.notify_text, getString(R.string.update_content, values[0]));
            mNotification.contentView.setProgressBar(R.id.notify_pb, 100, values[0], false);
            mNotificationManager.notify(NOTIFICATION_ID_UPDATE, mNotification);
        }

        @Override
        protected void onPostExecute(File result) {
            // Runs on every outcome. A null result (a failed or stopped download) only clears the
            // notification and the task slot.
            mNotificationManager.cancel(NOTIFICATION_ID_UPDATE);
            mAPPUpdateTask = null;
            if (result != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // finish here is EControlApplication.finish, which tears down the SDK, activities
                // and cache before the process is killed.
                finish();
                System.exit(0);
            }
        }

        @Override
        protected File doInBackground(String... params) {

            // The download is written to update.apk.tmp and saved as update.apk in
            // BLStorageUtils.TEMP_PATH. The File returned at the end points at that saved path.
            DownloadParameter downloadParam = new DownloadParameter();
            downloadParam.setTempFilePath(BLStorageUtils.TEMP_PATH + File.separator + "update.apk" + ".tmp");
            downloadParam.setSaveFilePath(BLStorageUtils.TEMP_PATH + File.separator + "update.apk");

            mApkAccessor = new BLDownLoadAccessser(EControlApplication.this);
            mApkAccessor.setOnProgressListener(new BLDownLoadAccessser.OnProgressListener() {

                @Override
                public void onProgress(long have, long total) {
                    // Converts bytes to a percentage in long arithmetic before the cast: 512000 of
                    // 2048000 gives 100*512000/2048000 = 25.
                    publishProgress((int) (100L * have / total));
                }
            }, 2000);

            Boolean result = mApkAccessor.execute(params[0], null, downloadParam);
            // Progress is forced to 100 whether or not the download succeeded. A null or false
            // result then makes the method return null.
            publishProgress(100);
            if (result == null || !result) {
                return null;
            }

            return new File(BLStorageUtils.TEMP_PATH, "update.apk");
        }

        /**
         * Stops the transfer if doInBackground has already created the accessor, and removes the
         * notification. stopUpdate calls this and then clears mAPPUpdateTask.
         */
        public void stop() {
            if (mApkAccessor != null) {
                mApkAccessor.stop();
            }
            mNotificationManager.cancel(NOTIFICATION_ID_UPDATE);
        }
    }
}
