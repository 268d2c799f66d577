/*
 * A plain in-memory holder for one RM timer, not a database entity. It is Serializable so a whole
 * timer, including its module, can be passed on; that requires BLModuleInfo to be Serializable
 * too.
 */
package cn.com.fennetec.smartplus.dev.data;

import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * RM timer ("rmtimer") as read back from the device: index, enable, hour, minute, weekdays and name.
 * moduleInfo is the module the timer belongs to, filled in by the list screens.
 */
public class BLRmPeriodTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The slot on the device that this timer was read from.
     */
    private int index;
    /**
     * An int rather than a boolean, unlike the smart plug tasks; a new object starts at 0.
     */
    private int enable;
    /**
     * hour and min hold the firing time as separate numbers, for example 7 and 30 for 07:30.
     */
    private int hour;
    private int min;
    /**
     * Starts empty and is only null if setRepeat is given null.
     */
    private ArrayList<Integer> repeat = new ArrayList<Integer>();
    private String name;
    private BLModuleInfo moduleInfo;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
