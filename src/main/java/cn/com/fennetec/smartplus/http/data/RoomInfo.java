/*
 * Room entry linking a roomid to its familyid, with a name, an int type and an int order. type and
 * order read 0 when unset, and nothing here interprets them, so sorting or grouping rooms by them
 * is left to callers.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A room of a family as the cloud stores it.
 */
public class RoomInfo {
    private String roomid;
    private String familyid;
    private String name;
    private int type;
    private int order;

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
