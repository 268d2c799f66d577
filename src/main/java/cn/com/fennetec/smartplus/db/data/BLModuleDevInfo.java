/*
 * ORMLite entity for the moduleDevTable rows, read and written through BLModuleDevTableDao. Each
 * instance maps one row, and it is Serializable so it can be passed on as a whole.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Links a module to one device (did, and sdid for a sub-device) in order; a scene step keeps its content
 * in extend or the module it runs in devModuleId.
 */
@DatabaseTable(tableName = "moduleDevTable", daoClass = BLModuleDevTableDao.class)
public class BLModuleDevInfo implements Serializable {

    /**
     * Fixed at 1 so that serialized copies stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this key on insert, so a new object keeps 0 here until it is created
     * through the DAO.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String did;
    /**
     * Declared nullable, so rows for a device that is not a sub-device store no sdid.
     */
    @DatabaseField(canBeNull = true)
    private String sdid;
    /**
     * Sort key of this device within the module; the table neither makes it unique nor keeps it
     * gap-free.
     */
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String extend;
    @DatabaseField
    private String devModuleId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getDevModuleId() {
        return devModuleId;
    }

    public void setDevModuleId(String devModuleId) {
        this.devModuleId = devModuleId;
    }

}
