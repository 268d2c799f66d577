/*
 * Extends BaseResult with four strings describing the family a scanned code points to. It is
 * Serializable with a fixed version so it can be passed in serialized form. BaseResult's fields
 * travel with it only if BaseResult is itself Serializable; otherwise Java restores them through
 * BaseResult's no-arg constructor on deserialization.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * Family found from a family QR code: id, name, icon and the user who created it.
 */
public class QueryQrFamilyResult extends BaseResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String familyid;
    private String familyname;
    private String icon;
    private String createuser;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getFamilyname() {
        return familyname;
    }

    public void setFamilyname(String familyname) {
        this.familyname = familyname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }
}
