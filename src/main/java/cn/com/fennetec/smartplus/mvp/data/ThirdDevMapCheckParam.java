/*
 * Request parameters for the mapping check, giving a device type and a product serial id. Entries
 * in ThirdDevCheckResult carry the same two fields, so results can be matched back to the request.
 */
package cn.com.fennetec.smartplus.mvp.data;

public class ThirdDevMapCheckParam {

    private String devtype;

    private String productserialid;

    public String getDevtype() {
        return devtype;
    }

    public void setDevtype(String devtype) {
        this.devtype = devtype;
    }

    public String getProductserialid() {
        return productserialid;
    }

    public void setProductserialid(String productserialid) {
        this.productserialid = productserialid;
    }
}
