/*
 * Reply bean adding a family id, a version string and a RoomInfo list to the common error and
 * message fields.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to creating the default family: its id, version and rooms.
 */
public class CreateDefaultFamilyResult extends BaseResult {

    private String familyid;

    private String version;

    /**
     * Empty, never null, on a new instance, so an empty list alone does not tell success from
     * failure; check isSuccess first.
     */
    private List<RoomInfo> roominfo = new ArrayList<RoomInfo>();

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

    public List<RoomInfo> getRoominfo() {
        return roominfo;
    }

    public void setRoominfo(List<RoomInfo> roominfo) {
        this.roominfo = roominfo;
    }
}
