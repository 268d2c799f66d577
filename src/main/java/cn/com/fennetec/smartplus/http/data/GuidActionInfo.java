/*
 * Pairs an int action code with the guid of the interface it needs; when unset, action reads 0 and
 * guid reads null.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Which device interface (guid) an appliance action needs; an empty guid needs none.
 */
public class GuidActionInfo {
    private int action;
    private String guid;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
