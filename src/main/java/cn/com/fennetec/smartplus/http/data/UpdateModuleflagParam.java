/*
 * Request bean that changes the flag of one module, naming the user, the family, the version and
 * the module id.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Changes a module's flag (2 = disabled, 0 = enabled).
 */
public class UpdateModuleflagParam {
    private String userid;
    private String familyid;
    /**
     * version is kept as an opaque string and passed along as given.
     */
    private String version;
    private String moduleid;
    /**
     * An int that stays 0 until set, which is the enabled value, so a new instance asks for enable
     * unless setNewflag is called.
     */
    private int newflag;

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

    public int getNewflag() {
        return newflag;
    }

    public void setNewflag(int newflag) {
        this.newflag = newflag;
    }
}
