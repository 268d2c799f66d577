/*
 * One mapping entry: the device type and product serial id as sent in ThirdDevMapCheckParam, plus
 * a MAC and an integer check status.
 */
package cn.com.fennetec.smartplus.mvp.data;

public class ThirdDevMapInfo {

    private String devtype;

    /**
     * A plain int that defaults to 0 when never set, so an unset status cannot be told apart from
     * a status of 0.
     */
    private int checkstatus;

    private String mac;

    private String productserialid;

    public String getDevtype() {
        return devtype;
    }

    public void setDevtype(String devtype) {
        this.devtype = devtype;
    }

    public int getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductserialid() {
        return productserialid;
    }

    public void setProductserialid(String productserialid) {
        this.productserialid = productserialid;
    }
}
