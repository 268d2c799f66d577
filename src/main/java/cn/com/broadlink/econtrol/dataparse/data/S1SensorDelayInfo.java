/*
 * Serializable holder of one sensor's delays.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * State-change delays in seconds of one sensor, one per sub-sensor position.
 */
public class S1SensorDelayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    /**
     * Starts with four zero delays, but setDelays stores whatever array it is given, of any
     * length, so readers should go by its length rather than four.
     */
    private int[] delays = new int[4];

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int[] getDelays() {
        return delays;
    }

    public void setDelays(int[] delays) {
        this.delays = delays;
    }
}
