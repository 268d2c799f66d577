/*
 * Holds channel area records and offers a lookup by the ChannelNative column, a full wipe and a
 * bulk insert. The wipe and the insert each run inside one transaction, so either all of their row
 * changes apply or none do.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.MS1ChannelAreaInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1ChannelAreaInfoDao  extends BaseDaoImpl<MS1ChannelAreaInfo,Long> {

    public MS1ChannelAreaInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), MS1ChannelAreaInfo.class);
    }

    public MS1ChannelAreaInfoDao(ConnectionSource connectionSource, Class<MS1ChannelAreaInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Compares ChannelNative exactly with the argument. The result comes in database order and may
     * be empty.
     */
    public List<MS1ChannelAreaInfo> queryAreaList(String type) throws SQLException {
        QueryBuilder<MS1ChannelAreaInfo, Long> queryBuilder = this.queryBuilder();
        Where<MS1ChannelAreaInfo, Long> where = queryBuilder.where();
        where.eq("ChannelNative", type);
        return query(queryBuilder.prepare());
    }

    /**
     * 清空表
     */
    public void clearTable() throws SQLException{
        TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Rows are read and then deleted one at a time inside the transaction, so an error
                // leaves the table as it was.
                List<MS1ChannelAreaInfo> devices = queryForAll();
                for (MS1ChannelAreaInfo device : devices) {
                    delete(device);
                }
                return null;
            }

        });
    }

    /**
     * 批量增加
     * @param list
     * @throws SQLException
     */
    public void insertData(final List<MS1ChannelAreaInfo> list) throws SQLException {
        TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    // createOrUpdate inserts new rows and updates those whose id already exists.
                    // Any failure rolls back the whole list.
                    createOrUpdate(list.get(i));
                }
                return null;
            }
        });
    }


}
