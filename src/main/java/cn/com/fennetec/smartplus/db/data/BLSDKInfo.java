/*
 * ORMLite entity for sdkInfoTable, handled by BLSdkInfoTableDao. pid together with type identifies
 * what a row describes, but the table itself does not make that pair unique.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLSdkInfoTableDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The version of a downloaded SDK resource of a product: type 0 the script, type 1 the UI.
 */
@DatabaseTable(tableName = "sdkInfoTable", daoClass = BLSdkInfoTableDao.class)
public class BLSDKInfo {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String pid;
    @DatabaseField
    private int type;
    /**
     * Stored as text, so versions compare as strings unless the caller parses them.
     */
    @DatabaseField
    private String veriosn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVeriosn() {
        return veriosn;
    }

    public void setVeriosn(String veriosn) {
        this.veriosn = veriosn;
    }

}
