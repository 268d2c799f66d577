/*
 * Stores search history entries keyed by a String id and lists them newest first by searchTime. It
 * can also wipe the table in a single transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.MS1SearchHistoryInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MS1SearchHistoryInfoDao extends BaseDaoImpl<MS1SearchHistoryInfo,String> {

    public MS1SearchHistoryInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), MS1SearchHistoryInfo.class);
    }


    public MS1SearchHistoryInfoDao(ConnectionSource connectionSource, Class<MS1SearchHistoryInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * 按搜索时间倒序返回搜索历史
     *
     * @return 搜索历史列表
     */
    public List<MS1SearchHistoryInfo> queryAllByTime() throws SQLException {

        QueryBuilder<MS1SearchHistoryInfo, String> queryBuilder = this.queryBuilder();

        // false means descending, so the most recent searchTime comes first. Rows with equal times
        // have no defined order among themselves.
        queryBuilder.orderBy("searchTime", false);

        List<MS1SearchHistoryInfo> list = query(queryBuilder.prepare());
        return list;
    }


    /**
     * 清空表
     */
    public void clearTable() throws SQLException{
        TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // All rows are read, then deleted one at a time in the same transaction, so a
                // failure part way restores every row.
                List<MS1SearchHistoryInfo> devices = queryForAll();
                for (MS1SearchHistoryInfo device : devices) {
                    delete(device);
                }
                return null;
            }

        });
    }

}
