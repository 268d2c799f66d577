/*
 * Carries the cloud's answer to a family creation on top of what BaseResult holds: the new family
 * id, the icon path and the family version. All three are plain strings that stay null until set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Reply to creating a family.
 */
public class FamilyCreateResult extends BaseResult {

    private String familyid;

    private String iconpath;

    private String version;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
