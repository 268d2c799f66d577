/*
 * Request bean with the same user, family, version and device fields as DeleteDevParam, plus a
 * target room id.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Moves a device to another room.
 */
public class DevRoomMoveParam {

    private String userid;

    private String familyid;

    private String version;

    private String did;

    /**
     * Room id string, null until set; the bean does not check that it belongs to familyid.
     */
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

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }
}
