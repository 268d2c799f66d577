/*
 * Request bean pairing a user, a family and its version with a list of room changes sent together.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Room changes of a family.
 */
public class EditRoomParam {

    private String userid;

    private String familyid;

    private String version;

    /**
     * Starts empty, so entries can be added straight through getManageinfo; setManageinfo replaces
     * the list by reference.
     */
    private List<EditRoomInfo> manageinfo = new ArrayList<EditRoomInfo>();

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

    public List<EditRoomInfo> getManageinfo() {
        return manageinfo;
    }

    public void setManageinfo(List<EditRoomInfo> manageinfo) {
        this.manageinfo = manageinfo;
    }
}
