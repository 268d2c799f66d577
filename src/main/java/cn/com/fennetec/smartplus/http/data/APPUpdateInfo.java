/*
 * Plain holder for the update reply. version is an int, so it compares as a number rather than as
 * text, and unset fields stay 0 or null.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Latest app release: build number, change notes and download address.
 */
public class APPUpdateInfo {

    private int version;

    private String updates;

    private String url;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUpdates() {
        return updates;
    }

    public void setUpdates(String updates) {
        this.updates = updates;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
