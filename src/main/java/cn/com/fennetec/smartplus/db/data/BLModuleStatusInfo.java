/*
 * ORMLite entity for moduleStatusTable, accessed through BLModuleStatusInfoDao. There is one row
 * per module and status value, so a module with an open and a closed icon has two rows.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLModuleStatusInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The icon a module shows for one status value (1 open, 0 closed).
 */
@DatabaseTable(tableName = "moduleStatusTable", daoClass = BLModuleStatusInfoDao.class)
public class BLModuleStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database-generated long key that ORMLite sets when the row is created; callers leave it
     * unset.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String moduleId;
    /**
     * The status value this icon belongs to; it is a plain int column, so values other than 0 and
     * 1 can be stored as well.
     */
    @DatabaseField
    private int value;
    @DatabaseField
    private String iconPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

}
