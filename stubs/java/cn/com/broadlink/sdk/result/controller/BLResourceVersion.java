// Stand-in for the device SDK's resource version entry, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

/** The latest script or UI version of one product id. */
public class BLResourceVersion {

    private String pid;
    private String version;

    public BLResourceVersion() {
    }

    public BLResourceVersion(String pid, String version) {
        this.pid = pid;
        this.version = version;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
