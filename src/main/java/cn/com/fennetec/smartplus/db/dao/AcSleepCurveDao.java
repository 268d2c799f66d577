/*
 * Reads and deletes air-conditioner sleep-curve rows through ORMLite, keyed by a Long id and
 * filtered on the device_id and ac_num columns. The lookup and the per-device delete catch
 * SQLException, print it and carry on. Callers therefore see null or a partial delete rather than
 * an exception, while clearTable lets the error propagate.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.util.Log;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class AcSleepCurveDao extends BaseDaoImpl<AcSleepCurve, Long> {

    public AcSleepCurveDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), AcSleepCurve.class);
    }

    public AcSleepCurveDao(ConnectionSource connectionSource, Class<AcSleepCurve> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Matches rows on both device_id and ac_num; if several match, the first one the database
     * returns is used.
     */
    public AcSleepCurve query(String deviceId, long acNum) {
        QueryBuilder<AcSleepCurve, Long> queryBuilder = queryBuilder();
        Where<AcSleepCurve, Long> where = queryBuilder.where();
        try {
            where.eq("device_id", deviceId).and().eq("ac_num", acNum);
            List<AcSleepCurve> list = query(queryBuilder.prepare());
            return list.size() == 0 ? null : list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after an SQLException, so a null result means either no match or a failed
        // query.
        return null;
    }

    public void deleteByDeviceId(String devId) {
        QueryBuilder<AcSleepCurve, Long> queryBuilder = queryBuilder();
        Where<AcSleepCurve, Long> where = queryBuilder.where();
        try {
            where.eq("device_id", devId);
            // Rows are loaded first and then deleted one by one by id with no enclosing
            // transaction, so an SQLException stops the loop with the earlier rows already gone.
            List<AcSleepCurve> list = query(queryBuilder.prepare());
            if (list.size() != 0) {
                for (AcSleepCurve device :
                        list) {
                    deleteById(device.getId());
                    Log.i("echo", "delete Ac_num------------>"+device.getAc_num());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearTable()throws SQLException{
        // Deletes every row one at a time inside a single transaction, so an exception from any
        // delete rolls back the whole clear and reaches the caller as SQLException.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<AcSleepCurve> list = queryForAll();

                for (AcSleepCurve periodDay :
                        list) {
                    delete(periodDay);
                }
                return null;
            }
        });
    }
}
