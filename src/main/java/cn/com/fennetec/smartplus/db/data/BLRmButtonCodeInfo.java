/*
 * ORMLite entity for rmButtonCodeTable, handled by BLRmButtonCodeInfoDao. Several rows with the
 * same buttonId form the sequence one button sends, and BLRmButtonInfo holds them as its codeList.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLRmButtonCodeInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One IR/RF code (hex) a button sends, in order, with the delay in ms before it.
 */
@DatabaseTable(tableName = "rmButtonCodeTable", daoClass = BLRmButtonCodeInfoDao.class)
public class BLRmButtonCodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Refers to BLRmButtonInfo.buttonId, but only as a plain long column with no foreign-key
     * constraint, so deleting a button does not by itself remove its codes.
     */
    @DatabaseField
    private long buttonId;
    @DatabaseField
    private String code;
    /**
     * Milliseconds to wait before this code; a value of 0 sends it right after the previous one.
     */
    @DatabaseField
    private int delay;
    @DatabaseField
    private int orderIndex;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

}
