/*
 * Serializable pair of alarm sound settings, with getters and setters and no checks.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * How long the hub sounds an alarm: disable 1 turns the sound off, period is in minutes with 0
 * meaning until cleared.
 */
public class S1AlarmNoticeTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private int disable;
    /**
     * Both fields start at 0, which by the rules above means the sound is on and rings until
     * cleared.
     */
    private int period;

    public int getDisable() {
        return disable;
    }

    public void setDisable(int disable) {
        this.disable = disable;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
