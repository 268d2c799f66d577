/*
 * Reads and writes the code rows attached to a button, linked by the buttonId column and kept in
 * orderIndex order.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLRmButtonCodeInfoDao extends BaseDaoImpl<BLRmButtonCodeInfo, Long> {

	public BLRmButtonCodeInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), BLRmButtonCodeInfo.class);
	}

	public BLRmButtonCodeInfoDao(ConnectionSource connectionSource, Class<BLRmButtonCodeInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * Removes every code of one button and returns the number of rows deleted, which is zero when
	 * the button has none.
	 */
	public int deleteByBtnId(long btnId) throws SQLException {

		DeleteBuilder<BLRmButtonCodeInfo, Long> deleteBuilder = this.deleteBuilder();

		Where<BLRmButtonCodeInfo, Long> where = deleteBuilder.where();
		where.eq("buttonId", btnId);
		return deleteBuilder.delete();
	}
	
	public List<BLRmButtonCodeInfo> queryCodeListbyBtnId(long btnId) throws SQLException {
		
		QueryBuilder<BLRmButtonCodeInfo, Long> codeBuilder = this.queryBuilder();
		Where<BLRmButtonCodeInfo, Long> codeWhere = codeBuilder.where();
		codeWhere.eq("buttonId", btnId);
		// Ascending orderIndex returns codes in the order that create(List, long) numbered them.
		codeBuilder.orderBy("orderIndex", true);
		List<BLRmButtonCodeInfo> codeList = codeBuilder.query();
		return codeList;
	}
	
	/**
	 * Within one transaction, each code gets btnId and its list position as orderIndex; for
	 * example, the third entry gets 2. If any insert fails, every insert of this call rolls back.
	 * The caller's objects are changed in place.
	 */
	public void create( final List<BLRmButtonCodeInfo> codeList, final long btnId) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				
				for(int i = 0; i < codeList.size(); i ++){
					codeList.get(i).setButtonId(btnId);
					codeList.get(i).setOrderIndex(i);
					BLRmButtonCodeInfoDao.this.create(codeList.get(i));
				}
				return null;
			}
		});
	}
}
