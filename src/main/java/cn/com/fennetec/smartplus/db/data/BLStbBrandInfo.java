/*
 * ORMLite entity for stbBrandTable, handled by BLStbBrandInfoDao. Each row ties a provider's
 * brandid to one cityId, so a provider serving several cities appears once per city.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLStbBrandInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A set-top-box provider of a city, with the upper-case pinyin used for the index search.
 */
@DatabaseTable(tableName = "stbBrandTable", daoClass = BLStbBrandInfoDao.class)
public class BLStbBrandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated int key; the provider's own id is brandid, not this field.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * A long here, while BLRmBrandInfo keeps brandid as an int.
     */
    @DatabaseField
    private long brandid;
    @DatabaseField
    private String name;
    @DatabaseField
    private long cityId;
    /**
     * Upper case is expected, but this class does not enforce it; the setter stores whatever it is
     * given.
     */
    @DatabaseField
    private String pinyin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBrandid() {
        return brandid;
    }

    public void setBrandid(long brandid) {
        this.brandid = brandid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

}
