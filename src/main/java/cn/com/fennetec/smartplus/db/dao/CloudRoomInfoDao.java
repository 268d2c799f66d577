/*
 * Caches cloud room rows keyed by a long id and told apart by an integer type. Lookups fetch one
 * room of a given type or all rooms sorted by type. The two writes, a bulk upsert and a full
 * clear, each run in one transaction on the shared connection source.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.CloudRoomInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class CloudRoomInfoDao extends BaseDaoImpl<CloudRoomInfo, Long> {
    public CloudRoomInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), CloudRoomInfo.class);
    }

    public CloudRoomInfoDao(ConnectionSource connectionSource, Class<CloudRoomInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CloudRoomInfo queryTypeRoom(int type) throws SQLException {
        QueryBuilder<CloudRoomInfo, Long> queryBuilder = queryBuilder();
        Where<CloudRoomInfo, Long> where = queryBuilder.where();
        where.eq("type", type);
        // Several rooms may share a type; only the first one returned is used, and null means no
        // room of that type exists.
        List<CloudRoomInfo> list = query(queryBuilder.prepare());
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    public List<CloudRoomInfo> queryRoomByType() throws SQLException {
        QueryBuilder<CloudRoomInfo, Long> queryBuilder = queryBuilder();
        // No filter is set, so this returns every room in ascending type order.
        queryBuilder.orderBy("type", true);
        return query(queryBuilder.prepare());
    }

    /**
     * Upserts each room in the list by its id within one transaction; an empty list commits
     * without writing anything.
     */
    public void intsertCloudData(final List<CloudRoomInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (CloudRoomInfo device : list) {
                    createOrUpdate(device);
                }
                return null;
            }
        });

    }

    public void clearTable() throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Loads every row, then deletes them one at a time by entity. Because this runs
                // inside a single transaction, the table is either fully cleared or left as it
                // was.
                List<CloudRoomInfo> list = queryForAll();
                for (CloudRoomInfo device : list) {
                    delete(device);
                }
                return null;
            }
        });
    }
}
