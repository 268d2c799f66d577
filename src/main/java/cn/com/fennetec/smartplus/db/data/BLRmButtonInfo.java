/*
 * ORMLite entity for rmButtonTable, handled by BLRmButtonInfoDao. A button row belongs to one
 * module through moduleId, and its generated buttonId links it to its code rows. The code list
 * lives only in memory: it is not a database column, so saving a button does not save its codes,
 * and loading a button leaves the list empty until it is filled.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.io.Serializable;

/**
 * A button of a remote module: type 1 custom, 2 channel; its codes (codeList) are stored in
 * BLRmButtonCodeInfo rows and filled in by the DAO.
 */
@DatabaseTable(tableName = "rmButtonTable", daoClass = BLRmButtonInfoDao.class)
public class BLRmButtonInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated key that BLRmButtonCodeInfo.buttonId refers to. It stays 0 until the button is
     * created, so codes for a new button can only be linked after the insert.
     */
    @DatabaseField(generatedId = true)
    private long buttonId;
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String function;
    @DatabaseField
    private int type;
    @DatabaseField
    private int index;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String backgroud;
    @DatabaseField
    private String extend;
    /**
     * Meant for channel buttons (type 2); it stays 0 when never set.
     */
    @DatabaseField
    private long channelId;
    /**
     * Not annotated, so ORMLite ignores it. It starts as an empty list and is only null if
     * setCodeList is given null.
     */
    private List<BLRmButtonCodeInfo> codeList = new ArrayList<>();

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getBackgroud() {
        return backgroud;
    }

    public void setBackgroud(String backgroud) {
        this.backgroud = backgroud;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public List<BLRmButtonCodeInfo> getCodeList() {
        return codeList;
    }

    public void setCodeList(List<BLRmButtonCodeInfo> codeList) {
        this.codeList = codeList;
    }

}
