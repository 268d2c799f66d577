/*
 * Computes and caches, per device id, the offset in milliseconds between the device's clock and
 * the phone's clock. On a cache miss it asks the device up to three times.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;
import cn.com.fennetec.smartplus.common.BLDateUtils;

import java.util.Date;
import java.util.HashMap;

public class BLDevServerTimerPresenter {

    /**
     * Process-wide cache; only successful results are stored, so a failed lookup is retried on the
     * next call.
     */
    private static HashMap<String, Long> timerDiffMap = new HashMap<>();

    /***
     * @description:获取设备与服务器时间差
     */
    public static long getDevTimeDiff(String did) {
        if (timerDiffMap.containsKey(did)) {
            return timerDiffMap.get(did);
        }else{
            BLDeviceTimeResult deviceTimeResult = null;
            for (int i = 0; i < 3; i++) {
                deviceTimeResult = BLLet.Controller.queryDeviceTime(did);
                if (deviceTimeResult != null && deviceTimeResult.succeed() && deviceTimeResult.getTime() != null) {
                    try {
                        String []timearray = deviceTimeResult.getTime().split("-");
                        // Drops the first dash-separated field and parses the next two as yyyyMMdd
                        // and HHmmss.
                        Date devDate = BLDateUtils.strToDate(timearray[1]+"-"+timearray[2],"yyyyMMdd-HHmmss");
                        if (devDate != null) {
                            // Truncates toward zero to whole seconds, e.g. 2500 ms becomes 2000.
                            long timediff = (devDate.getTime() - System.currentTimeMillis()) / 1000 * 1000;
                            if(timediff < 0){
                                // For a negative gap it adds a second before truncating, e.g.
                                // -2500 ms gives -1000 instead of -2000.
                                timediff = (devDate.getTime() - System.currentTimeMillis()+1000) / 1000 * 1000;
                            }
                            // Adds the device-reported difference, which is taken as seconds and
                            // scaled to milliseconds.
                            timediff += deviceTimeResult.getDifftime() * 1000;
                            timerDiffMap.put(did, timediff);
                            return timediff;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Zero after three failed attempts; it is not cached.
            return 0;
        }
    }
}
