/*
 * Holds one version string for a family, added to what BaseResult carries.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Current version of one family.
 */
public class FamilyVersionResult extends BaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
