/*
 * Pairs a family id with its version string; both are plain strings with no checks, so either is
 * null when the source data leaves it out.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Id and data version of one of the user's families.
 */
public class MyFamilyVersionInfo {
    private String id;
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
