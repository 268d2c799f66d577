/*
 * Request body of two int ids, brand and device type. Both default to 0 when unset, and nothing
 * here tells an unset 0 apart from a real id of 0.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Asks for the code sets of one brand of one device type.
 */
public class RmGetBrandSubListParam {
    private int brandid;
    private int devtypeid;

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public int getDevtypeid() {
        return devtypeid;
    }

    public void setDevtypeid(int devtypeid) {
        this.devtypeid = devtypeid;
    }
}
