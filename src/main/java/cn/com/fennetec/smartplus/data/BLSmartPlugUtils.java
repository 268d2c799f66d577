/*
 * Static helpers that read and write smart-plug data by sending standard control commands to one
 * device. Each method builds a BLStdControlParam with a BLDevCtrDataUtils factory, either a status
 * query by key or a setter built from task or standby objects, and passes it with the device did
 * to BLLet.Controller.dnaControl. Results come back directly from that call, so every method waits
 * on the caller's thread. Only getPwrInfo inspects the result; the others return it unchecked. No
 * state is kept between calls.
 */
package cn.com.fennetec.smartplus.data;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLStandbyInfo;

import java.util.List;

/**
 * <h1>智能插座处理工具类</h1>
 * <p>
 * <b>Description:智能插座处理工具类</b>
 * <p>
 *
 */

public class BLSmartPlugUtils {
    /**
     * 获取电量
     * @param did 设备did
     * @return  电量
     */
    public static Integer getPwrInfo(String did) {
        // Queries the "pwr" status key; pwrParse turns the response data into an Integer only when
        // the call reports success.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("pwr");

        BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);

        // A null response and a failed one both yield null, so callers must treat null as no
        // reading.
        if (response != null && response.succeed()) {
            return BLDevCtrDataUtils.pwrParse(response.getData());
        }

        return null;

    }


    /**
     * 获取延时任务 和定时任务
     */
    public static BLStdControlResult getTimeTask(BLDeviceInfo blDeviceInfo) {
        // blDeviceInfo must be non-null, because its did selects the target device; the "tmrtsk"
        // query result is returned as is.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("tmrtsk");

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 设置定时任务列表
     */
    public static BLBaseResult setTimeTask(BLDeviceInfo blDeviceInfo, List<BLSPTimerTaskInfo> timerTaskList){
        // timerTaskSet converts the whole list into a single command, sent in one dnaControl call;
        // the result is returned typed as BLBaseResult.
        BLStdControlParam dataStr = BLDevCtrDataUtils.timerTaskSet(timerTaskList);

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 获取周期任务
     */
    public static BLStdControlResult getPeriodTask(BLDeviceInfo blDeviceInfo) {
        // Same query pattern as getTimeTask, with the status key "pertsk".
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("pertsk");

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 设置周期任务列表
     */
    public static BLBaseResult setPeriodTask(BLDeviceInfo blDeviceInfo, List<BLSPPeriodTaskInfo> timerTaskList){
        // As in setTimeTask, the full list becomes one command, built here by periodTaskSet.
        BLStdControlParam dataStr = BLDevCtrDataUtils.periodTaskSet(timerTaskList);

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 获取随机任务
     */
    public static BLStdControlResult getRandTask(BLDeviceInfo blDeviceInfo) {
        // Same query pattern, with the status key "randtsk".
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("randtsk");

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 设置随机任务列表
     */
    public static BLBaseResult setRandTask(BLDeviceInfo blDeviceInfo, BLSPRandTaskInfo randTaskInfo){
        // Unlike the timer and period setters, random and cycle tasks are sent as a single info
        // object rather than a list.
        BLStdControlParam dataStr = BLDevCtrDataUtils.randTaskSet(randTaskInfo);

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 获取逻辑循环任务
     */
    public static BLStdControlResult getCycleTask(BLDeviceInfo blDeviceInfo) {
        // Same query pattern, with the status key "cyctsk".
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("cyctsk");

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }


    /**
     * 设置逻辑循环任务列表
     */
    public static BLBaseResult setCycleTask(BLDeviceInfo blDeviceInfo, BLSPCycleTaskInfo cycleTaskInfo){
        BLStdControlParam dataStr = BLDevCtrDataUtils.cycleTaskSet(cycleTaskInfo);

        return BLLet.Controller.dnaControl(blDeviceInfo.getDid(), null, dataStr);
    }

    /**
     * <b>Description:查询设备当天的功率和总电量 </b>
     */
    public static BLStdControlResult getDayPwr(BLDeviceInfo deviceInfo) {
        // Uses the status key "daypower"; the result is returned unparsed, so the caller reads its
        // data.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("daypower");
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

    /**
     * <b>Description:查询设备一周的功率和总电量 </b>
     */
    public static BLStdControlResult getWeekPwr(BLDeviceInfo deviceInfo, int LastWeekNum) {
        // The week selector LastWeekNum is passed unchanged to getDevWeekPwr; no range is checked
        // here.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevWeekPwr(LastWeekNum);
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

    /**
     * <b>Description:查询设备一月的功率和总电量 </b>
     */
    public static BLStdControlResult getMonthPwr(BLDeviceInfo deviceInfo, int year, int month) {
        // year and month go to getDevMonthPwr as given, with no validation in this method.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevMonthPwr(year, month);
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

    /**
     * <b>Description:查询设备年的功率和总电量 </b>
     */
    public static BLStdControlResult getYearPwr(BLDeviceInfo deviceInfo, int year) {
        // year is passed unchanged to getDevYearPwr, and the raw control result is returned.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevYearPwr(year);
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

    /**
     * <b>Description:查询设备 的定时待机电量电费消耗和静态功率消耗 </b>
     */
    public static BLStdControlResult getStandbyPwr(BLDeviceInfo deviceInfo) {
        // Uses the status key "standbypower", the read counterpart of setStandbyPwr.
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("standbypower");
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

    /**
     * <b>Description:设置设备 的定时待机电量电费消耗和静态功率消耗 </b>
     */
    public static BLStdControlResult setStandbyPwr(BLDeviceInfo deviceInfo, BLStandbyInfo standbyInfo) {
        // setDevStandbyPwr builds the command from standbyInfo; this method returns the raw
        // control result without checking success.
        BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStandbyPwr(standbyInfo);
        BLStdControlResult srvRetData = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);

        return srvRetData;
    }

}
