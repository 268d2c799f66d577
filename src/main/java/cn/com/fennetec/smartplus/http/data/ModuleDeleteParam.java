/*
 * Same shape as ModifyModuleRoomParam without roomid: the acting user, the family, the family
 * version and the module to delete.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Deletes one module of a family.
 */
public class ModuleDeleteParam {
    /**
     * All four fields are strings that stay null until set; none is checked here.
     */
    private String userid;
    private String familyid;
    private String version;
    /**
     * One object holds one moduleid, so it names a single module.
     */
    private String moduleid;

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
}
