/*
 * Serializable pair of a sensor index and its arming attribute; S1SensorProtectMap holds one of
 * these per sensor.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * Arming attribute of one sensor (0 none, 1 at home, 2 away, 3 both).
 */
public class S1SensorProtect implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    /**
     * Defaults to 0, meaning the sensor alarms in no mode.
     */
    private int attr;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }
}
