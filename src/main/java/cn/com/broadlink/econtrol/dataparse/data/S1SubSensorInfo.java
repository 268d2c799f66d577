/*
 * Serializable record of one measured value within a sensor's report, held in the sub list of
 * S1SensorInfo. It only stores numbers. Reading the value out of a report with offset and len, and
 * testing it against the alarm rule, is not done by this class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * One measured value of a sensor: where it sits in the sensor's report (offset, len), whether it is
 * the master value, its alarm rule and delay in seconds, and the last value reported.
 */
public class S1SubSensorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int alarm;
    private int alarm_tread;
    private int alarm_value;
    private int delay;
    private int len;
    private int master;
    private int offset;
    /**
     * The last reported value as given, with no scaling applied here.
     */
    private int value;

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getAlarm_tread() {
        return alarm_tread;
    }

    public void setAlarm_tread(int alarm_tread) {
        this.alarm_tread = alarm_tread;
    }

    public int getAlarm_value() {
        return alarm_value;
    }

    public void setAlarm_value(int alarm_value) {
        this.alarm_value = alarm_value;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getMaster() {
        return master;
    }

    public void setMaster(int master) {
        this.master = master;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
