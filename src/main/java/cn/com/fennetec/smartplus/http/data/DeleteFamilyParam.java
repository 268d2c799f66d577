/*
 * Request bean naming the user, the family and the family version the change applies to; it holds
 * no logic.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Deletes (admin) or leaves (member) a family.
 */
public class DeleteFamilyParam {

    private String userid;

    private String familyid;

    /**
     * A String like every version field in this package; the bean neither compares nor parses it.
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
