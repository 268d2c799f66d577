/*
 * Pairs a device id with an array of per-period usage records. The nested ElecInfo holds three
 * float readings and has no link back to the device, so the outer did is the only way to tell
 * which device an entry belongs to.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Electricity use of a device, one entry per period (day or month).
 */
public class DevElecInfo {

    private String did;

    /**
     * Null until setElecInfos is called; the setter and getter pass the same array, so edits
     * through either are shared.
     */
    private ElecInfo[] elecInfos;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public ElecInfo[] getElecInfos() {
        return elecInfos;
    }

    public void setElecInfos(ElecInfo[] elecInfos) {
        this.elecInfos = elecInfos;
    }

    /** Use of one period in kWh, split into peak and low (valley) tariff. */
    public static class ElecInfo {

        /**
         * Stored independently of peak and low; nothing here checks that total equals peak plus
         * low, and all three read 0 when unset.
         */
        private float total;

        private float peak;

        private float low;

        public float getTotal() {
            return total;
        }

        public void setTotal(float total) {
            this.total = total;
        }

        public float getPeak() {
            return peak;
        }

        public void setPeak(float peak) {
            this.peak = peak;
        }

        public float getLow() {
            return low;
        }

        public void setLow(float low) {
            this.low = low;
        }
    }
}
