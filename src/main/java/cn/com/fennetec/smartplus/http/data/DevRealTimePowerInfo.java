/*
 * Pairs a device id with a float array of power readings.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Power of a device over today, one value per half hour.
 */
public class DevRealTimePowerInfo {

    private String did;

    /**
     * Null until set, and its length is not checked, so callers reading by index must check bounds
     * themselves.
     */
    private float[] powers;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public float[] getPowers() {
        return powers;
    }

    public void setPowers(float[] powers) {
        this.powers = powers;
    }
}
