/*
 * Adds the list of codes to send on top of the timer fields inherited from BLRmPeriodTaskInfo.
 */
package cn.com.fennetec.smartplus.dev.data;

import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import java.util.ArrayList;

/**
 * RM timer ("rmtimer") to be sent to the device, with the codes it sends when it fires.
 */
public class BLRmSetPeriodTaskInfo extends BLRmPeriodTaskInfo {
    private ArrayList<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();

    /**
     * New timers start enabled (1), while a read-back BLRmPeriodTaskInfo starts at 0.
     */
    public BLRmSetPeriodTaskInfo() {
        setEnable(1);
    }

    public ArrayList<BLRmButtonCodeInfo> getCodeList() {
        return codeList;
    }

    public void setCodeList(ArrayList<BLRmButtonCodeInfo> codeList) {
        this.codeList = codeList;
    }
}
