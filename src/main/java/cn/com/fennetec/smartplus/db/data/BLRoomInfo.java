/*
 * ORMLite entity for roomTable, handled by BLRoomInfoDao. Each room is keyed by its own string id,
 * so two rows can never share a roomId.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A room of a family (the family link is kept in FamilyRoomRelation).
 */
@DatabaseTable(tableName = "roomTable", daoClass = BLRoomInfoDao.class)
public class BLRoomInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Caller-supplied primary key (id = true); it must be set before the row is created, because
     * the database does not generate it.
     */
    @DatabaseField(id = true)
    private String roomId;
    @DatabaseField
    private String name;
    /**
     * type and orderIndex are plain ints with no default set here, so a new room starts at 0 for
     * both.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private int orderIndex;

    public String getRoomId() {
        return roomId;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

}
