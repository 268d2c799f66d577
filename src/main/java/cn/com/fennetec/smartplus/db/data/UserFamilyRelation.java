/*
 * ORMLite link row in userFamilyRelationTable that joins a user id string to one BLFamilyInfo row.
 * A user linked to several families needs one row per family.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.UserFamilyRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userFamilyRelationTable", daoClass = UserFamilyRelationDao.class)
public class UserFamilyRelation {


    @DatabaseField(generatedId = true)
    private long id;

    /**
     * As a foreign field, only the family's id is stored, in the familyId column. A loaded
     * relation therefore holds a BLFamilyInfo with just its id filled until it is refreshed.
     */
    @DatabaseField(columnName = "familyId", foreign = true)
    private BLFamilyInfo familyInfo;

    @DatabaseField
    private String userId;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public void setFamilyInfo(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
