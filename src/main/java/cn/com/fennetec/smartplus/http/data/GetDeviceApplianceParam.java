/*
 * Holds only the product id (pid) whose joinable appliances are requested.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Asks for the appliances that can be joined to a product.
 */
public class GetDeviceApplianceParam {
    private String pid;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
