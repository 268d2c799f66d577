/*
 * Holds the version string returned after a family change, in addition to what BaseResult carries.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Reply to a family change: the family's new version.
 */
public class FamilyEditResult extends BaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
