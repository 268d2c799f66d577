/*
 * Bean for one entry of EditRoomParam.manageinfo, holding room identity, a name, two ints and an
 * action string.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One room change: action "add", "modify" or "del".
 */
public class EditRoomInfo {

    private String roomid;

    private String name;

    private int type;

    /**
     * Plain int position, 0 when unset, like type above.
     */
    private int order;

    /**
     * Stored as free text; no check limits it to the listed values, so a misspelt action is sent
     * unchanged.
     */
    private String action;

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
