/*
 * Maps one row of the ORMLite table actionsTable, read and written through BLActionsInfoDao.
 * moduleId links the action to its module, actionType tells which kind of action it is, and
 * orderIndex gives its place in a list.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One action of a module (an appliance switch action or a scene action); at most one row per module and
 * action type.
 */
@DatabaseTable(tableName = "actionsTable", daoClass = BLActionsInfoDao.class)
public class BLActionsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is assigned by the database when the row is created, so a new object holds 0 until it
     * has been inserted.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String actionName;
    @DatabaseField
    private int actionType;
    @DatabaseField
    private String iconPath;
    /**
     * Free-form text stored exactly as given; its content depends on the action type.
     */
    @DatabaseField
    private String extend;
    @DatabaseField
    private int orderIndex;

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

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

}
