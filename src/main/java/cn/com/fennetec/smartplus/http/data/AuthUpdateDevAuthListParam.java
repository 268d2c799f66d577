/*
 * Request holder whose field names did and bizcodelist become the keys when it is written as JSON
 * or query text, so renaming a field changes what is sent. The list starts empty rather than null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the full list of authorities of one device.
 */
public class AuthUpdateDevAuthListParam {

    private String did;

    private List<String> bizcodelist = new ArrayList<String>();

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public List<String> getBizcodelist() {
        return bizcodelist;
    }

    public void setBizcodelist(List<String> bizcodelist) {
        this.bizcodelist = bizcodelist;
    }
}
