package cn.com.fennetec.smartplus.dev.data;

import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import java.util.ArrayList;

/**
 * RM timer ("rmtimer") to be sent to the device, with the codes it sends when it fires.
 */
public class BLRmSetPeriodTaskInfo {
    private int index;
    private int enable = 1;
    private int hour;
    private int min;
    private ArrayList<Integer> repeat = new ArrayList<Integer>();
    private String name;
    private ArrayList<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();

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

    public ArrayList<BLRmButtonCodeInfo> getCodeList() {
        return codeList;
    }

    public void setCodeList(ArrayList<BLRmButtonCodeInfo> codeList) {
        this.codeList = codeList;
    }
}
