/*
 * Serializable holder of the hub's arming settings, with one S1SensorProtect entry per sensor in
 * map.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hub's arming map: the arming type, the entry delay and every sensor's arming attribute.
 */
public class S1SensorProtectMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    /**
     * The entry delay is split into a minutes part and a seconds part, so 1 min 30 s would be held
     * as 1 and 30.
     */
    private int delayMin;
    private int delaySec;
    /**
     * Starts empty; setMap keeps the caller's list itself.
     */
    private ArrayList<S1SensorProtect> map = new ArrayList<S1SensorProtect>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDelayMin() {
        return delayMin;
    }

    public void setDelayMin(int delayMin) {
        this.delayMin = delayMin;
    }

    public int getDelaySec() {
        return delaySec;
    }

    public void setDelaySec(int delaySec) {
        this.delaySec = delaySec;
    }

    public ArrayList<S1SensorProtect> getMap() {
        return map;
    }

    public void setMap(ArrayList<S1SensorProtect> map) {
        this.map = map;
    }
}
