/*
 * ORMLite entity for moduleRelationTable, handled by ModuleRelationInfoDao and keyed by moduleId,
 * so each module has at most one relation row. Which fields are used depends on the module: an IR
 * remote fills irid or codeUrl, a set-top box fills the province, city, provider and postcode
 * fields, and a linked module fills relationId. Unused fields keep 0 or null.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * What a remote module was matched with: the IR code set (irid or the cloud AC code url), the area and TV
 * provider of a set-top box, or the module it relates to. Also sent as JSON in the module's extend.
 */
@DatabaseTable(tableName = "moduleRelationTable", daoClass = ModuleRelationInfoDao.class)
public class ModuleRelationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Caller-supplied primary key: the id of the module this relation describes, which must be set
     * before the row is created.
     */
    @DatabaseField(id = true)
    private String moduleId;
    @DatabaseField
    private String relationId;
    /**
     * 0 on a new object until a code set is chosen.
     */
    @DatabaseField
    private int irid;
    @DatabaseField
    private String codeUrl;
    /**
     * Province, city and provider ids are longs, the same type as ProvinceCityInfo.myId and the
     * cityid and providerid fields of BLRmBrandInfo.
     */
    @DatabaseField
    private long provinceid;
    @DatabaseField
    private long cityid;
    @DatabaseField
    private long providerid;
    @DatabaseField
    private String providertype;
    @DatabaseField
    private String postcode;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public int getIrid() {
        return irid;
    }

    public void setIrid(int irid) {
        this.irid = irid;
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeUrl(String codeUrl) {
        this.codeUrl = codeUrl;
    }

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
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

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

}
