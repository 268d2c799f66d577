/*
 * Holds cloud category rows keyed by a long id and grouped by their dirpid parent column. Reads
 * and deletes select by parent id. The batch write stamps a version string on each row before
 * upserting them all in one transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class CloudCategoryInfoDao extends BaseDaoImpl<CloudCategoryInfo, Long> {
    public CloudCategoryInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), CloudCategoryInfo.class);
    }

    public CloudCategoryInfoDao(ConnectionSource connectionSource, Class<CloudCategoryInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the children of one parent in ascending rank order; an unknown parent gives an empty
     * list.
     */
    public List<CloudCategoryInfo> queryListByParentId(String columnid) throws SQLException {
        QueryBuilder<CloudCategoryInfo, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("dirpid", columnid);
        queryBuilder.orderBy("rank", true);
        return query(queryBuilder.prepare());
    }

    public int deleteListByParentId(String columnid) throws SQLException {
        DeleteBuilder<CloudCategoryInfo, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("dirpid", columnid);
        // Returns the count of rows removed, which is 0 when the parent has no children.
        return delete(deleteBuilder.prepare());
    }

    /**
     * Overloads the inherited single-row createOrUpdate with a list and a version. The call inside
     * the loop takes one argument, so it resolves to the inherited upsert.
     */
    public void createOrUpdate(final List<CloudCategoryInfo> list, final String version) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (CloudCategoryInfo device : list) {
                    // The version is set on the caller's own objects, so they keep it after the
                    // call even if the transaction rolls back.
                    device.setVersion(version);
                    createOrUpdate(device);
                }
                return null;
            }
        });

    }
}
