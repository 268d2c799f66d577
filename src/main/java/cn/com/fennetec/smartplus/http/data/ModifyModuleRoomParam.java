/*
 * Request naming the acting user, the family and its version, the module to move and the target
 * room id, all as strings.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Moves a module to another room.
 */
public class ModifyModuleRoomParam {
    private String userid;
    private String familyid;
    /**
     * version travels with the family id, as in ModuleDeleteParam and FamilyInfo; it is stored as
     * given and never compared here.
     */
    private String version;
    private String moduleid;
    private String roomid;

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

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }
}
