/*
 * ORMLite entity for the MS1NetRadioClassify table. No daoClass is named, so ORMLite's default DAO
 * serves it. ORMLite takes column names from field names, so the columns keep the capitalised
 * names ChannelType, ClassifyName and ClassifyEnName.
 */
package cn.com.fennetec.smartplus.db.data;


import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A net radio category (channel type) with its names.
 */
@DatabaseTable(tableName = "MS1NetRadioClassify")
public class MS1NetRadioClassify implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String ChannelType;
    @DatabaseField
    private String ClassifyName;
    /**
     * English-language name stored next to ClassifyName.
     */
    @DatabaseField
    private String ClassifyEnName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChannelType() {
        return ChannelType;
    }

    public void setChannelType(String ChannelType) {
        this.ChannelType = ChannelType;
    }

    public String getClassifyName() {
        return ClassifyName;
    }

    public void setClassifyName(String ClassifyName) {
        this.ClassifyName = ClassifyName;
    }

    public String getClassifyEnName() {
        return ClassifyEnName;
    }

    public void setClassifyEnName(String ClassifyEnName) {
        this.ClassifyEnName = ClassifyEnName;
    }

}
