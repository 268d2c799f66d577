/*
 * A plain in-memory holder for one smart plug cycle task, Serializable so it can be passed on
 * whole. Unlike the RM timer, its times are strings and enable is a boolean.
 */
package cn.com.fennetec.smartplus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Smart plug cycle task ("cyctsk"): between start and end time the plug is switched on for onsec and off for offsec seconds.
 */
public class BLSPCycleTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    /**
     * Start and end are kept as text exactly as given, with no format check here.
     */
    private String starttime;
    private String endtime;
    private ArrayList<Integer> repeat = new ArrayList<Integer>();
    /**
     * Length of each on and off phase in seconds. For example, onsec 60 and offsec 300 give one
     * minute on, then five minutes off, repeating.
     */
    private int onsec;
    private int offsec;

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

    public int getOnsec() {
        return onsec;
    }

    public void setOnsec(int onsec) {
        this.onsec = onsec;
    }

    public int getOffsec() {
        return offsec;
    }

    public void setOffsec(int offsec) {
        this.offsec = offsec;
    }
}
