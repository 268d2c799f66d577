/*
 * Table-mapped entity for moduleTable with one row per moduleId. Each row ties a module to a
 * family, an optional room, a did and a sub-device id, and also holds a display name, icon path,
 * type, order index and flag. isNeedShowState is the only derived value; the rest are plain
 * accessors.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(daoClass = BLModuleInfoDao.class, tableName = "moduleTable")
public class BLModuleInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across class changes while this value is
     * kept.
     */
    private static final long serialVersionUID = 478113376936233173L;

    @DatabaseField(id = true)
    private String moduleId;
    @DatabaseField
    private String familyId;
    /**
     * ORMLite's canBeNull already defaults to true, so the other columns here accept null as well.
     */
    @DatabaseField(canBeNull = true)
    private String roomId;
    @DatabaseField
    private String sceneType;
    @DatabaseField
    private String name;
    @DatabaseField
    private String iconPath;
    /**
     * An int column that is 0 when never set. That value makes isNeedShowState return false.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private int followDev;
    @DatabaseField
    private String did;

    @DatabaseField
    private String subDevId;

    /**
     * An ordering value kept as a plain column. Nothing in this class sorts by it.
     */
    @DatabaseField
    private int orderIndex;

    @DatabaseField
    private int flag;

    /**
     * True only when type is exactly 1. A type of 0, 2 or any other value returns false.
     */
    public boolean isNeedShowState() {
        return type == 1;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFollowDev() {
        return followDev;
    }

    public void setFollowDev(int followDev) {
        this.followDev = followDev;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSubDevId() {
        return subDevId;
    }

    public void setSubDevId(String subDevId) {
        this.subDevId = subDevId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
