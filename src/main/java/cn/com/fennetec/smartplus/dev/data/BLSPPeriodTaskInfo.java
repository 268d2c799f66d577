/*
 * A plain in-memory holder for one smart plug repeating timer, Serializable. Times are strings and
 * the flags are booleans, all false on a new object.
 */
package cn.com.fennetec.smartplus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Smart plug repeating timer ("pertsk"): on/off times, weekdays (1-7), enable flag and the device's start/done flags.
 */
public class BLSPPeriodTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enable;
    /**
     * ontime and offtime are separate strings, and either may stay null on a new object.
     */
    private String ontime;
    private String offtime;
    /**
     * Weekday numbers 1 to 7; the list starts empty, and nothing here checks the range or
     * duplicates.
     */
    private ArrayList<Integer> repeat = new ArrayList<Integer>();
    /**
     * start and done come back from the device; setting them here only changes this copy.
     */
    private boolean start;
    private boolean done;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOntime() {
        return ontime;
    }

    public void setOntime(String ontime) {
        this.ontime = ontime;
    }

    public String getOfftime() {
        return offtime;
    }

    public void setOfftime(String offtime) {
        this.offtime = offtime;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
