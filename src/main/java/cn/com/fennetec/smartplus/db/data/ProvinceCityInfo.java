/*
 * ORMLite entity for provinceCityTable, handled by ProvinceCityInfoDao. Provinces and cities share
 * one table, told apart by type and linked by pId. Finding the cities of a province means
 * selecting type 1 rows whose pId equals the province's myId.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.ProvinceCityInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A province (type 0) or a city (type 1, pId its province) keyed by its cloud id, with the upper-case pinyin
 * used for the index search.
 */
@DatabaseTable(tableName = "provinceCityTable", daoClass = ProvinceCityInfoDao.class)
public class ProvinceCityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key supplied by the caller from the cloud id rather than generated, so writing the
     * same id twice targets one row.
     */
    @DatabaseField(id = true)
    private long myId;
    /**
     * Nothing here sets it for a province row (type 0), so it stays 0 there.
     */
    @DatabaseField
    private long pId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String pinyin;

    public long getMyId() {
        return myId;
    }

    public void setMyId(long myId) {
        this.myId = myId;
    }

    public long getpId() {
        return pId;
    }

    public void setpId(long pId) {
        this.pId = pId;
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

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

}
