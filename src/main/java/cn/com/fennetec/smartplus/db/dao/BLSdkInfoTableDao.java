/*
 * Keeps SDK info rows with an integer id and reads them back by their pid and type pair; writes
 * through createOrUpdate leave at most one row per pair.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLSDKInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class BLSdkInfoTableDao extends BaseDaoImpl<BLSDKInfo, Integer> {
    public BLSdkInfoTableDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLSDKInfo.class);
    }

    public BLSdkInfoTableDao(ConnectionSource connectionSource, Class<BLSDKInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Deletes every row with the same pid and type before the normal upsert. An older entry for
     * that pair is therefore replaced even when its id differs from the new object's id.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(BLSDKInfo infoTable) throws SQLException {
        DeleteBuilder<BLSDKInfo, Integer> builder = deleteBuilder();
        Where<BLSDKInfo, Integer> where = builder.where();
        where.eq("pid",infoTable.getPid());
        where.and();
        where.eq("type",infoTable.getType());
        delete(builder.prepare());
        return super.createOrUpdate(infoTable);
    }

    /**
     * The parameters come type first, then pid, the reverse of the column order used in the where
     * clause.
     */
    public BLSDKInfo querySDKInfo(int type,String pid) throws SQLException {
        QueryBuilder<BLSDKInfo, Integer> builder = queryBuilder();
        Where<BLSDKInfo, Integer> where = builder.where();
        where.eq("pid",pid);
        where.and();
        where.eq("type",type);
        List<BLSDKInfo> list = query(builder.prepare());
        // If several rows match, the first one returned is used; no match gives null.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

}
