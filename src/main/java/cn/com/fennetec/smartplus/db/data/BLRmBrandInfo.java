/*
 * ORMLite entity for rmBrandTable, handled by BLRmBrandInfoDao. One class serves two kinds of
 * rows, and type decides which columns carry meaning: brand rows use brandid and language, while
 * channel rows use channelid, cityid, providerid and providertype. Rows are Serializable, so a
 * chosen brand or channel can be passed on as a whole.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLRmBrandInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A remote brand (type 1 TV, 2 set-top box, 3 AC) in one language, or a TV channel (type 0) of a city and
 * provider; famousstatus 1 marks the popular ones.
 */
@DatabaseTable(tableName = "rmBrandTable", daoClass = BLRmBrandInfoDao.class)
public class BLRmBrandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated row key, distinct from brandid and channelid. Two rows may share a brandid, for
     * example the same brand stored once per language.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private int brandid;
    /**
     * A long, while brandid is an int, so channel ids are kept in a wider column.
     */
    @DatabaseField
    private long channelid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String icon;
    @DatabaseField
    private int serialnum;
    @DatabaseField
    private int type;
    /**
     * A plain int flag; a new object starts at 0, which means not marked popular.
     */
    @DatabaseField
    private int famousstatus;
    @DatabaseField
    private long cityid;
    @DatabaseField
    private long providerid;
    /**
     * The only column declared nullable, so brand rows may leave the provider type empty while the
     * numeric ids default to 0.
     */
    @DatabaseField(canBeNull = true)
    private String providertype;
    @DatabaseField
    private String pinyin;
    @DatabaseField
    private String language;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public long getChannelid() {
        return channelid;
    }

    public void setChannelid(long channelid) {
        this.channelid = channelid;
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

    public int getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(int serialnum) {
        this.serialnum = serialnum;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFamousstatus() {
        return famousstatus;
    }

    public void setFamousstatus(int famousstatus) {
        this.famousstatus = famousstatus;
    }

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }

    public String getProvidertype() {
        return providertype;
    }

    public void setProvidertype(String providertype) {
        this.providertype = providertype;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
