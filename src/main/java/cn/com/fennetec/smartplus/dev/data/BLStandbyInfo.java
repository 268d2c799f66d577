/*
 * Serializable pair of an enable flag and an integer standby power value. They start as false and
 * zero and are set without checks.
 */
package cn.com.fennetec.smartplus.dev.data;

import java.io.Serializable;

public class BLStandbyInfo implements Serializable {

    private static final long serialVersionUID = 7656724247463485386L;
    private boolean enbale;
    private int standbyPwr;

    public boolean isEnbale() {
        return enbale;
    }

    public void setEnbale(boolean enbale) {
        this.enbale = enbale;
    }

    public int getStandbyPwr() {
        return standbyPwr;
    }

    public void setStandbyPwr(int standbyPwr) {
        this.standbyPwr = standbyPwr;
    }

}
