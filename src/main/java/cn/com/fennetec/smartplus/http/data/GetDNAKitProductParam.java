/*
 * Holds the single product id (pid) whose details are requested.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Product details of one product id.
 */
public class GetDNAKitProductParam {
    private String pid;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
