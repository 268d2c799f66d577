/*
 * Request bean naming the user, the family, its version and the device id to act on.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Removes a device from a family.
 */
public class DeleteDevParam {

    private String userid;

    private String familyid;

    private String version;

    /**
     * The only field not in DeleteFamilyParam; all four fields are Strings and null until set.
     */
    private String did;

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

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
