/*
 * Started, unbound service that runs one pass and then stops itself. With a network, it reads all
 * devices of the family held in HomePageActivity.mBlFamilyInfo from the OrmLite database on a new
 * thread. It reduces them to distinct product ids and hands that list to the application's SDK
 * helper for a batch resource-version check. Without a network it stops at once, with no work
 * done.
 */
package cn.com.fennetec.smartplus.server;

import android.content.Intent;
import android.os.IBinder;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查SDK中设备资源文件的版本
 */
public class BLSDKUpdateService extends OrmLiteBaseService<DatabaseHelper> {

    /**
     * Returning null means clients cannot bind; the service is only reached through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The query and the batch check run on a worker thread, so onStartCommand returns without
        // waiting; the thread stops the service when it ends.
        if (BLCommonUtils.checkNetwork(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkSDKResourcesVersion();
                }
            }).start();
        } else {
            stopSelf();
        }
        // Whatever the branch, the default start mode from the superclass is returned.
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkSDKResourcesVersion() {
        EControlApplication controlApplication = (EControlApplication) getApplication();
        try {
            // getHelper() supplies the OrmLite helper this service owns, so the DAO is only valid
            // while the service is alive.
            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            // 获取当前家庭的所有设备
            List<BLDeviceInfo> blDeviceInfos = familyDeviceRelationDao.queryDeviceAllListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());

            // Keeps the first occurrence of each pid in device order, e.g. pids [A, B, A] become
            // [A, B]; the list contains check makes this quadratic in the device count.
            List<String> exsitPIDList = new ArrayList<>();
            for (int i = 0; i < blDeviceInfos.size(); i++) {
                if(!exsitPIDList.contains(blDeviceInfos.get(i).getPid())) {
                    exsitPIDList.add(blDeviceInfos.get(i).getPid());
                }
            }
            controlApplication.mBLSDKUtils.batchCheckDevListResVersion(exsitPIDList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stopping in finally ends the service after every pass, whether the check succeeded
            // or threw.
            stopSelf();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
