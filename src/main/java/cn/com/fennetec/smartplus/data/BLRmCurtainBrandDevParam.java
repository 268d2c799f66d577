/*
 * Holds a brand id and a device type id as plain ints; both default to 0 until set, and no range
 * is checked.
 */
package cn.com.fennetec.smartplus.data;

public class BLRmCurtainBrandDevParam {
    //品牌id
    private int brandid;
    //子类型id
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
