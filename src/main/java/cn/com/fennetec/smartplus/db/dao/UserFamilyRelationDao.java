/*
 * Maintains the link table between users and families and resolves a user's families through it.
 * Both delete methods scope their rows to the user from AppContents.getUserInfo(), so that user
 * must be set before they are called. Removing one family also removes its BLFamilyInfo row,
 * through a BLFamilyInfoDao built on the same connection source. create skips a user–family pair
 * that already exists.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.UserFamilyRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFamilyRelationDao extends BaseDaoImpl<UserFamilyRelation, Long> {
    public UserFamilyRelationDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), UserFamilyRelation.class);
    }

    public UserFamilyRelationDao(ConnectionSource connectionSource,
                                 Class<UserFamilyRelation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Deletes every relation row of the current user. Family rows themselves are left in place.
     */
    public void deleteFamilyRelationDataByUser() throws SQLException {
        DeleteBuilder<UserFamilyRelation, Long> deleteBuilder = deleteBuilder();
        Where<UserFamilyRelation, Long> where = deleteBuilder.where();
        where.eq("userId", AppContents.getUserInfo().getUserId());
        delete(deleteBuilder.prepare());
    }

    /**
     * Removes only the current user's link to this family, and then removes the family itself.
     */
    public void deleteFamilyRelationData(String familyId) throws SQLException {
        DeleteBuilder<UserFamilyRelation, Long> deleteBuilder = deleteBuilder();
        Where<UserFamilyRelation, Long> where = deleteBuilder.where();
        where.eq("familyId", familyId);
        where.and();
        where.eq("userId", AppContents.getUserInfo().getUserId());
        delete(deleteBuilder.prepare());

        // Runs as a separate statement after the relation delete, with no surrounding transaction
        // here. If it throws, the link is already gone.
        BLFamilyInfoDao blFamilyInfoDao = new BLFamilyInfoDao(connectionSource, BLFamilyInfo.class);
        blFamilyInfoDao.deleteFamilyById(familyId);
    }

    /**
     * Filters relation rows by userId, joins BLFamilyInfo onto them and returns the families
     * sorted by orderIndex ascending. ORMLite's join needs a foreign field between the two tables,
     * which UserFamilyRelation supplies through its family reference.
     */
    public List<BLFamilyInfo> queryFamilyList(String userId) throws SQLException {

        QueryBuilder<UserFamilyRelation, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("userId", userId);

        BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(connectionSource, BLFamilyInfo.class);
        QueryBuilder<BLFamilyInfo, String> deviceBuilder
                = familyInfoDao.queryBuilder();
        deviceBuilder.orderBy("orderIndex", true);
        return familyInfoDao.query(
                deviceBuilder.join(queryBuilder)
                        .prepare());
    }

    /**
     * Looks for an existing row with the same familyId and userId columns and inserts only when
     * none is found. A duplicate returns 0 instead of the inserted-row count. A null
     * getFamilyInfo() throws NullPointerException before any query runs.
     */
    @Override
    public int create(UserFamilyRelation data) throws SQLException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("familyId", data.getFamilyInfo().getFamilyId());
        map.put("userId", data.getUserId());
        if (queryForFieldValues(map).size() == 0) {
            return super.create(data);
        }
        return 0;
    }
}
