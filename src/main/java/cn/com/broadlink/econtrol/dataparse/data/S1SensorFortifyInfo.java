/*
 * Serializable pair of a sensor index and its armed flag, with getters and setters only.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * Whether one sensor is armed to alarm at all (fortify 1) or not (0).
 */
public class S1SensorFortifyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    /**
     * Starts at 0, so a new object says not armed until it is set to 1.
     */
    private int fortify;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getFortify() {
        return fortify;
    }

    public void setFortify(int fortify) {
        this.fortify = fortify;
    }
}
