/*
 * A plain in-memory holder for one smart plug random task, Serializable. It has only a time window
 * and weekdays, without the on/off durations that BLSPCycleTaskInfo has.
 */
package cn.com.fennetec.smartplus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Smart plug random task ("randtsk"): the plug switches at random moments between start and end time.
 */
public class BLSPRandTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * false on a new object, so a freshly built task stays off until setEnable(true) is called.
     */
    private boolean enable;
    private String starttime;
    private String endtime;
    /**
     * Starts empty; nothing here checks the day values.
     */
    private ArrayList<Integer> repeat = new ArrayList<Integer>();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }
}
