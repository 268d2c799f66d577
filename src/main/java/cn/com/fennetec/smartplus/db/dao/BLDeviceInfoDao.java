/*
 * Keeps device info rows keyed by a String id, with lookup by MAC address, batch save and
 * single-device delete. insertData writes a whole list in one transaction. deleteDevice removes by
 * the object's did, used here as the primary key value.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLDeviceInfoDao extends BaseDaoImpl<BLDeviceInfo, String> {

    public BLDeviceInfoDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), BLDeviceInfo.class);
    }

    public BLDeviceInfoDao(ConnectionSource connectionSource, Class<BLDeviceInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 根据mac查询设备信息
     */
    public BLDeviceInfo queryDevInfoByMac(String mac) throws SQLException {
        QueryBuilder<BLDeviceInfo, String> queryBuilder = queryBuilder();
        queryBuilder.where().eq("mac", mac);
        List<BLDeviceInfo> devList = query(queryBuilder.prepare());
        // If more than one row shares the MAC, the first returned is used; no matching row gives
        // null.
        if (!devList.isEmpty()) {
            return devList.get(0);
        }
        return null;
    }

    public void insertData(final List<BLDeviceInfo> list) throws SQLException {
        // Each item goes through createOrUpdate, so existing ids are updated and new ones
        // inserted; an exception on any item rolls back every write from the call.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < list.size(); i++) {
                    BLDeviceInfo data = list.get(i);
                    createOrUpdate(data);
                }
                return null;
            }
        });
    }

    public int deleteDevice(BLDeviceInfo devinfo) throws SQLException {
        // Returns the number of rows removed, 0 when no row has that did.
        return deleteById(devinfo.getDid());
    }

    

}
