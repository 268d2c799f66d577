/*
 * Request body carrying the asking user's id and a list of family ids. The list starts empty, so
 * ids can be added to the returned list directly; userid stays null until set.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the details of the listed families.
 */
public class QueryFamilyInfoParam {
    private String userid;
    private List<String> familyid = new ArrayList<String>();

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public List<String> getFamilyid() {
        return familyid;
    }

    public void setFamilyid(List<String> familyid) {
        this.familyid = familyid;
    }
}
