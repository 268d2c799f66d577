/*
 * ORMLite entity for cloudRoomTable, handled by CloudRoomInfoDao, holding the name and icon for
 * one room type. It is not Serializable, so it cannot travel as a Serializable extra.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.CloudRoomInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A room template from the cloud ("defineroom"), looked up by its type.
 */
@DatabaseTable(tableName = "cloudRoomTable", daoClass = CloudRoomInfoDao.class)
public class CloudRoomInfo {

    /**
     * Generated key; lookups go by type, which has no unique constraint here.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private int type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String icon;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
