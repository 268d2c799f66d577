/*
 * Data-access object for TTSCmdInfo rows keyed by Long. It adds no queries of its own and only
 * binds the table to a helper's connection source or to a supplied one.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.TTSCmdInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTSCmdInfoDao extends BaseDaoImpl<TTSCmdInfo, Long> {
	public TTSCmdInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), TTSCmdInfo.class);
	}

	public TTSCmdInfoDao(ConnectionSource connectionSource,
			Class<TTSCmdInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

}
