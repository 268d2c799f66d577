/*
 * Serializable pair of a sensor index and its use code, with getters and setters only and no check
 * on the code's range.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * What one sensor is used for, as a use code kept by the hub.
 */
public class S1SensorUseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    private int use;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
    }
}
