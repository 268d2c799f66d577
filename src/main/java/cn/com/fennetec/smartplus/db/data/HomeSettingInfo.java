/*
 * ORMLite entity for homeSettingTable, handled by HomeSettingInfoDao. Each row maps a family, an
 * optional room and a type to the did to show. Nothing in the table enforces one row per type, so
 * that rule depends on how rows are written.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.HomeSettingInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The device shown on the home page for a family and room, one per type (1 A1, 2 music, 3 camera).
 */
@DatabaseTable(tableName = "homeSettingTable", daoClass = HomeSettingInfoDao.class)
public class HomeSettingInfo {

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String familyId;
    /**
     * Nullable, so a setting can be stored with no room.
     */
    @DatabaseField(canBeNull = true)
    private String roomId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String did;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

}
