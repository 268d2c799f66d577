/*
 * Holds net radio records and offers exact lookups by the ChannelEnAreas and ChannelType columns,
 * plus a substring search over three columns. It also provides a table-wide wipe and a bulk
 * insert, each run in one transaction so a failure part way leaves the table unchanged.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.MS1NetRadioInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1NetRadioInfoDao extends BaseDaoImpl<MS1NetRadioInfo,Long> {

    public MS1NetRadioInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), MS1NetRadioInfo.class);
    }

    public MS1NetRadioInfoDao(ConnectionSource connectionSource, Class<MS1NetRadioInfo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Despite the method name, the value is compared with the ChannelEnAreas column, not
     * ChannelName.
     */
    public List<MS1NetRadioInfo> queryRadioByChannelName(String channelName) throws SQLException {

        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = this.queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        where.eq("ChannelEnAreas", channelName);
        return query(queryBuilder.prepare());
    }

    /**
     * The id is compared as a string with the ChannelType column.
     */
    public List<MS1NetRadioInfo> queryRadioByClassifyId(String id) throws SQLException {
        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = this.queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        where.eq("ChannelType", id);
        return query(queryBuilder.prepare());
    }


    public List<MS1NetRadioInfo> queryRadioLike(String content) throws SQLException {
        QueryBuilder<MS1NetRadioInfo, Long> queryBuilder = this.queryBuilder();
        Where<MS1NetRadioInfo, Long> where = queryBuilder.where();
        where.like("ChannelName", "%" + content + "%");
        where.or();
        where.like("ChannelAddress", "%" + content + "%");
        where.or();
        where.like("ChannelEnName", "%" + content + "%");
        return query(queryBuilder.prepare());
    }


    /**
     * 清空表
     */
    public void clearTable() throws SQLException{
        TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // All rows are read, then deleted one by one within the transaction, so an
                // exception restores every row.
                List<MS1NetRadioInfo> devices = queryForAll();
                for (MS1NetRadioInfo device : devices) {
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
    public void insertData(final List<MS1NetRadioInfo> list) throws SQLException {
        TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    // Each item is inserted or, when its id exists, updated, and one failure
                    // undoes the whole batch.
                    createOrUpdate(list.get(i));
                }
                return null;
            }
        });
    }

}
