/*
 * Serializable wrapper around the per-sensor alarm list.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Alarm status of every sensor on the hub.
 */
public class S1AlarmState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null; setStatusList stores the caller's list itself rather than a
     * copy.
     */
    private ArrayList<S1SensorAlarmState> statusList = new ArrayList<S1SensorAlarmState>();

    public ArrayList<S1SensorAlarmState> getStatusList() {
        return statusList;
    }

    public void setStatusList(ArrayList<S1SensorAlarmState> statusList) {
        this.statusList = statusList;
    }
}
