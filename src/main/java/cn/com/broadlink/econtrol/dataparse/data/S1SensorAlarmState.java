/*
 * Serializable pair of a sensor index and its alarm status, with getters and setters and no
 * checks.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * Alarm status of one sensor: status 1 means the sensor is alarming.
 */
public class S1SensorAlarmState implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    private int status;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
