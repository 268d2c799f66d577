// Stand-in for the device SDK's device time result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/**
 * A device's clock as "<zone>-yyyyMMdd-HHmmss", e.g. "+0800-20240101-120000", and difftime: the
 * device's time zone offset minus the phone's, in seconds.
 */
public class BLDeviceTimeResult extends BLBaseResult {

    private String time;
    private int difftime;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDifftime() {
        return difftime;
    }

    public void setDifftime(int difftime) {
        this.difftime = difftime;
    }
}
