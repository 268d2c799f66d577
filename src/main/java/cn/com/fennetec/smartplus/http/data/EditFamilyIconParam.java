/*
 * Bean holding only the user id, family id and family version, the same three fields as
 * DeleteFamilyParam; it has no icon field of its own.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Identifies a family (and its version) for icon and version requests.
 */
public class EditFamilyIconParam {

    private String userid;

    private String familyid;

    /**
     * A String, as in the other family requests; no format is checked here.
     */
    private String version;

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
}
