/*
 * Manages the rows that place a device, identified by did plus an optional sub-device id sdid,
 * into a module, keyed by an Integer id. Lookups and deletes that take a device share one filter:
 * a given sdid must match exactly, while a null or empty sdid matches rows whose sdid is NULL or
 * the empty string. Module listings come back in ascending orderIndex, and insertData and
 * clearTable each run in one transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLModuleDevTableDao extends BaseDaoImpl<BLModuleDevInfo, Integer> {

    public BLModuleDevTableDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), BLModuleDevInfo.class);
    }

    public BLModuleDevTableDao(ConnectionSource connectionSource, Class<BLModuleDevInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Removes every device placement for the module in one DELETE statement.
     */
    public void deleteByModuleId(String moudleId) throws SQLException {
        DeleteBuilder<BLModuleDevInfo, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("moduleId", moudleId);
        delete(deleteBuilder.prepare());
    }

    /**
     * 删除设备信息
     */
    public void deleteByDevId(String did, String sdid) throws SQLException {
        DeleteBuilder<BLModuleDevInfo, Integer> deleteBuilder = deleteBuilder();

        Where<BLModuleDevInfo, Integer> where = deleteBuilder.where();
        // TextUtils.isEmpty treats null and "" alike, and both stored forms are tested; or() joins
        // the two tests and the and() below groups them, giving (sdid IS NULL OR sdid = '') AND
        // did = ?.
        if (TextUtils.isEmpty(sdid)){
            where.isNull("sdid");
            where.or();
            where.eq("sdid", "");
        }else
            where.eq("sdid", sdid);

        where.and();
        where.eq("did", did);

        delete(deleteBuilder.prepare());
    }


    /**
     * 查询指定模块下的所有设备信息
     */
    public List<BLModuleDevInfo> queryModuleDevList(String moudleId) throws SQLException {
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("moduleId", moudleId);
        queryBuilder.orderBy("orderIndex", true);
        return query(queryBuilder.prepare());
    }


    /**
     * 查询这个设备在哪个模块下
     */
    public List<BLModuleDevInfo> queryModuleListByDeviceId(String did, String sdid) throws SQLException {
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        Where<BLModuleDevInfo, Integer> where = queryBuilder.where();
        // Same sdid filter as deleteByDevId; one device can sit in several modules, so every
        // matching row is returned.
        if (TextUtils.isEmpty(sdid)){
            where.isNull("sdid");
            where.or();
            where.eq("sdid", "");
        }else
            where.eq("sdid", sdid);

        where.and();
        where.eq("did", did);

        return query(queryBuilder.prepare());
    }

    /**
     * 查询这个设备在指定的模块下
     */
    public BLModuleDevInfo queryModuleByDeviceId(String moduleId, String did, String sdid) throws SQLException {
        QueryBuilder<BLModuleDevInfo, Integer> queryBuilder = queryBuilder();
        Where<BLModuleDevInfo, Integer> where = queryBuilder.where();
        if (TextUtils.isEmpty(sdid)){
            where.isNull("sdid");
            where.or();
            where.eq("sdid", "");
        }else
            where.eq("sdid", sdid);

        where.and();
        where.eq("did", did).and().eq("moduleId",moduleId);

        List<BLModuleDevInfo> list = query(queryBuilder.prepare());
        // Only the first match is returned; null when the device is not in that module.
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    public void insertData(final List<BLModuleDevInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    BLModuleDevInfo data = list.get(i);
                    // Existing ids are updated and new ones inserted; an exception on any item
                    // rolls back the whole batch.
                    createOrUpdate(data);
                }
                return null;
            }
        });
    }

    /**
     * Loads every row and deletes each inside one transaction, so the table is either fully
     * cleared or left as it was.
     */
    public void clearTable()throws SQLException{
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<BLModuleDevInfo> list = queryForAll();

                for (BLModuleDevInfo info :
                        list) {
                    delete(info);
                }
                return null;
            }
        });
    }



}
