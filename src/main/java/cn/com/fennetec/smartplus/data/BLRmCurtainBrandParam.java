/*
 * Carries a single int device type id, which is 0 until setDevtypeid is called.
 */
package cn.com.fennetec.smartplus.data;

public class BLRmCurtainBrandParam {
    //查询条件：设备类型id
    private int devtypeid;

    public int getDevtypeid() {
        return devtypeid;
    }

    public void setDevtypeid(int devtypeid) {
        this.devtypeid = devtypeid;
    }
}
