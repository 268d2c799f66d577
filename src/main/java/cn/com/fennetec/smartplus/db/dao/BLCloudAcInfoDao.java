/*
 * Gives plain ORMLite access to cloud air-conditioner info rows keyed by a String id, adding
 * nothing beyond the inherited BaseDaoImpl methods; one constructor takes the app's
 * DatabaseHelper, the other an existing connection source.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BLCloudAcInfoDao extends BaseDaoImpl<BLCloudAcInfo, String> {

    public BLCloudAcInfoDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), BLCloudAcInfo.class);
    }

    public BLCloudAcInfoDao(ConnectionSource connectionSource, Class<BLCloudAcInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


}
