/*
 * Request body for renaming a module: userid and familyid set the scope, moduleid picks the
 * module, newname is the name to apply and version is sent alongside them as given. All five
 * fields are plain strings that stay null until the caller sets them, and nothing here checks
 * them.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Renames one module.
 */
public class ModuleNameEditParam {
    private String userid;
    private String familyid;
    private String version;
    private String moduleid;
    private String newname;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getNewname() {
        return newname;
    }

    public void setNewname(String newname) {
        this.newname = newname;
    }
}
