/*
 * Names the acting user, the family and the user ids of the members to remove.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes members from a family.
 */
public class FamilyNumEditParam {

    private String userid;

    private String familyid;

    /**
     * Starts as an empty list, so callers can add ids through getFamilymember() directly; the
     * getter returns this same list, and setFamilymember replaces it, null included.
     */
    private List<String> familymember = new ArrayList<String>();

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

    public List<String> getFamilymember() {
        return familymember;
    }

    public void setFamilymember(List<String> familymember) {
        this.familymember = familymember;
    }
}
