/*
 * Stores and queries rows that link devices to families and rooms, and reads device and room
 * records through those rows. Device lists are built by joining a BLDeviceInfo query to a filtered
 * relation query, so only devices with a matching relation row come back. Each device appears once
 * because of distinct, the list is sorted by deviceType ascending, and any pid starting with "HM"
 * is left out. queryDeviceRoom reads only rows whose sdid is null, while other rows for the same
 * did carry an sdid. Single inserts go through the overridden create, which skips exact
 * duplicates, and the bulk helpers each run inside one transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class FamilyDeviceRelationDao extends BaseDaoImpl<FamilyDeviceRelation,Long> {
	
	/**
	 * Dao构造方法
	 * @param helper
	 * @throws SQLException
	 */
	public FamilyDeviceRelationDao( DatabaseHelper helper) throws SQLException{
	    // Both constructors bind the DAO to FamilyDeviceRelation. This one takes the connection
	    // source from the helper, and the two-argument form matches how the DAOs in this package
	    // build each other from a shared connectionSource.
	    super(helper.getConnectionSource(), FamilyDeviceRelation.class);
	}

	public FamilyDeviceRelationDao( ConnectionSource connectionSource,  Class<FamilyDeviceRelation> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * 根据设备id获取所在房间
	 * @param did
	 * @return
	 * @throws SQLException 
	 */
	public BLRoomInfo queryDeviceRoom(String did) throws SQLException{
		// Looks for the device's relation rows that have no sdid. When several exist, only the
		// first returned row is used, and the room is loaded by that row's roomId through a
		// BLRoomInfoDao on the same connection.
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		Where<FamilyDeviceRelation, Long> where=queryBuilder.where();
		where.eq("did", did);
		where.and();
		where.isNull("sdid");
		List<FamilyDeviceRelation> list=this.query(queryBuilder.prepare());
		if (!list.isEmpty()) {
			BLRoomInfoDao roomInfoDao=new BLRoomInfoDao(this.connectionSource,BLRoomInfo.class);
			// A null result covers two cases: no matching row, or a row whose roomId is null or
			// empty.
			if (!TextUtils.isEmpty(list.get(0).getRoomId())) {
				// queryForId also yields null if no room row has that id.
				return roomInfoDao.queryForId(list.get(0).getRoomId());
			}
		}
		
		return null;
	}
	
	
	/**
	 * 根据家庭id查询所有设备
	 * @param familyId
	 * @return
	 * @throws SQLException 
	 */
	public List<BLDeviceInfo> queryDeviceAllListByFamilyId(String familyId) throws SQLException {
		// The relation query only filters. It is passed to join, so the device query returns only
		// devices that have at least one relation row in this family.
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		queryBuilder.where().eq("familyId", familyId);
		BLDeviceInfoDao deviceInfoDao=new BLDeviceInfoDao(this.connectionSource,BLDeviceInfo.class);
		QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceInfoDao.queryBuilder();
		deviceQueryBuilder.orderBy("deviceType", true);
		// distinct keeps a device once even when several relation rows, for example with different
		// sdid or roomId values, point at it.
		deviceQueryBuilder.distinct();
		Where<BLDeviceInfo, String> devwhere=deviceQueryBuilder.where();
		// not() negates the following like, dropping every device whose pid begins with "HM".
		devwhere.not();
		devwhere.like("pid", "HM%");
		List<BLDeviceInfo> deviceInfoList=deviceInfoDao.query(deviceQueryBuilder.join(queryBuilder).prepare());
		return deviceInfoList;
	}

	/**
	 * 根据家庭id查询所有主设备
	 * @param familyId
	 * @return
	 */
	public List<BLDeviceInfo> queryMianDeviceAllListByFamilyId(String familyId) throws SQLException {
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		queryBuilder.where().eq("familyId", familyId);
		BLDeviceInfoDao deviceInfoDao=new BLDeviceInfoDao(this.connectionSource,BLDeviceInfo.class);
		QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceInfoDao.queryBuilder();
		deviceQueryBuilder.orderBy("deviceType", true);
		deviceQueryBuilder.distinct();
		Where<BLDeviceInfo, String> devwhere=deviceQueryBuilder.where();
		// The conditions combine left to right as (pdid = '' OR pdid IS NULL) AND NOT pid LIKE
		// 'HM%', so only devices with no pdid value are kept.
		devwhere.eq("pdid","");
		devwhere.or();
		devwhere.isNull("pdid");
		devwhere.and();
		devwhere.not();
		devwhere.like("pid","HM%");
		List<BLDeviceInfo> deviceInfoList=deviceInfoDao.query(deviceQueryBuilder.join(queryBuilder).prepare());
		return deviceInfoList;
	}

	/**
	 * 查询家庭id下未添加房间的所有设备
	 * @param familyId
	 * @return
	 * @throws SQLException
	 */
	public List<BLDeviceInfo> queryDeviceListByFamilyId(String familyId) throws SQLException {
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		// The same left-to-right grouping gives (roomId IS NULL OR roomId = '') AND familyId =
		// familyId, so both null and empty room ids count as not placed in a room.
		Where<FamilyDeviceRelation, Long> where=queryBuilder.where();
		where.isNull("roomId");
		where.or();
		where.eq("roomId", "");
		where.and();
		where.eq("familyId", familyId);
		BLDeviceInfoDao deviceInfoDao=new BLDeviceInfoDao(this.connectionSource,BLDeviceInfo.class);
		QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceInfoDao.queryBuilder();
		deviceQueryBuilder.orderBy("deviceType", true);
		deviceQueryBuilder.distinct();
		Where<BLDeviceInfo, String> devwhere=deviceQueryBuilder.where();
		devwhere.not();
		devwhere.like("pid", "HM%");
		List<BLDeviceInfo> deviceInfoList=deviceInfoDao.query(deviceQueryBuilder.join(queryBuilder).prepare());
		return deviceInfoList;
	}
	
	/**
	 * 根据房间获取对应的设备
	 * @param roomId
	 * @param pid
	 * @return
	 * @throws SQLException 
	 */
	public List<BLDeviceInfo> queryDeviceListByRoomId(String roomId,String pid) throws SQLException {
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		queryBuilder.where().eq("roomId", roomId);
		BLDeviceInfoDao deviceInfoDao=new BLDeviceInfoDao(this.connectionSource,BLDeviceInfo.class);
		QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceInfoDao.queryBuilder();
		deviceQueryBuilder.orderBy("deviceType", true);
		deviceQueryBuilder.distinct();
		Where<BLDeviceInfo, String> devwhere=deviceQueryBuilder.where();
		// Filters to exactly the given pid. The NOT LIKE 'HM%' step then returns an empty list
		// whenever pid itself starts with "HM".
		devwhere.eq("pid", pid);
		devwhere.and();
		devwhere.not();
		devwhere.like("pid", "HM%");
		List<BLDeviceInfo> deviceInfoList=deviceInfoDao.query(deviceQueryBuilder.join(queryBuilder).prepare());
		return deviceInfoList;
	}


	/**
	 * 根据房间获取对应的设备
	 * @param roomId
	 * @return
	 * @throws SQLException
	 */
	public List<BLDeviceInfo> queryDeviceListByRoomId(String roomId) throws SQLException {
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=this.queryBuilder();
		// Unlike the overload above, no pid filter is applied, and relation rows are matched by
		// roomId alone, without a familyId check.
		queryBuilder.where().eq("roomId", roomId);
		BLDeviceInfoDao deviceInfoDao=new BLDeviceInfoDao(this.connectionSource,BLDeviceInfo.class);
		QueryBuilder<BLDeviceInfo, String> deviceQueryBuilder = deviceInfoDao.queryBuilder();
		deviceQueryBuilder.orderBy("deviceType", true);
		deviceQueryBuilder.distinct();
		Where<BLDeviceInfo, String> devwhere=deviceQueryBuilder.where();
		devwhere.not();
		devwhere.like("pid", "HM%");
		List<BLDeviceInfo> deviceInfoList=deviceInfoDao.query(deviceQueryBuilder.join(queryBuilder).prepare());
		return deviceInfoList;
	}
	
	/**
	 * 重写创建方法，已存在相同关系时不创建
	 * @throws SQLException 
	 * @see com.j256.ormlite.dao.BaseDaoImpl#create(java.lang.Object)
	 */
	@Override
	public int create(FamilyDeviceRelation data) throws SQLException {
		// A relation counts as a duplicate only when did, sdid, roomId and familyId all match. A
		// null sdid or roomId is matched with IS NULL, so it equals only another null, not an
		// empty string.
		QueryBuilder<FamilyDeviceRelation, Long> queryBuilder=queryBuilder();
		Where<FamilyDeviceRelation, Long> where=queryBuilder.where();
		where.eq("did",data.getDeviceInfo().getDid());
		where.and();
		if (data.getSdid()!=null) {		
			where.eq("sdid",data.getSdid());
		} else {
			where.isNull("sdid");
		}
		where.and();
		if (data.getRoomId()!=null) {
			where.eq("roomId", data.getRoomId());
		} else {
			where.isNull("roomId");
		}
		where.and();
		where.eq("familyId",data.getFamilyId());
		List<FamilyDeviceRelation> findList=this.query(queryBuilder.prepare());
		// Returns super.create's row count on insert and 0 when an equal row exists, so a 0 result
		// means nothing was written.
		if (findList.size()==0) {
			return super.create(data);
		}
		return 0;
	}
	
	/**
	 * 根据家庭id删除家庭和设备对应的关系
	 * @param familyId
	 * @throws SQLException 
	 */
	public void deleteRoomDeviceRelationByFamilyId(String familyId) throws SQLException {
		 DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = this.deleteBuilder();
		 // Removes every relation row of the family whatever its roomId or sdid. Device rows
		 // themselves are untouched.
		 deleteBuilder.where().eq("familyId", familyId);
		 this.delete(deleteBuilder.prepare());
	}
	
	/**
	 * 根据房间id删除家庭和设备对应的关系
	 * @param roomId
	 * @throws SQLException
	 */
	public void deleteRoomDeviceRelationByRoomId(String roomId) throws SQLException {
		 DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = this.deleteBuilder();
		 deleteBuilder.where().eq("roomId", roomId);
		 this.delete(deleteBuilder.prepare());
	}
	
	
	/**
	 * 根据设备id删除所有对应关系
	 * @throws SQLException 
	 */
	public void deleteRoomDeviceRelationByDeviceId(String did) throws SQLException{
		DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder = this.deleteBuilder();
		// Removes all rows for the did, including those carrying an sdid.
		deleteBuilder.where().eq("did", did);
		this.delete(deleteBuilder.prepare());
	}
	
	/**
	 * 删除指定房间的设备
	 * @param did
	 * @param roomId
	 * @throws SQLException 
	 */
	public void deleteRoomDeviceRelationByDeviceId(String did,String roomId) throws SQLException{
		DeleteBuilder<FamilyDeviceRelation, Long> deleteBuilder=this.deleteBuilder();
		Where<FamilyDeviceRelation, Long> where=deleteBuilder.where();
		where.eq("did", did);
		where.and();
		where.eq("roomId", roomId);
		this.delete(deleteBuilder.prepare());
	}
	
	/**
	 * 更新设备 -房间对应关系
	 * @param did 设备id
	 * @param newRoomd 新房间id
	 * @throws SQLException
	 */
	public void updateDeviceRoom(String did, String newRoomd) throws SQLException{
		
		UpdateBuilder<FamilyDeviceRelation, Long> updateBuilder=this.updateBuilder();
		// Moves every relation row of the did, including rows with an sdid, to the new room in one
		// UPDATE. The familyId column is not checked.
		updateBuilder.updateColumnValue("roomId", newRoomd);
		updateBuilder.where().eq("did", did);
		this.update(updateBuilder.prepare());
	}
	
	/**
	 * 清空表
	 */
	public void cleanTable() throws SQLException{
		TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				// All rows are loaded and then deleted one by one inside one transaction, so an
				// exception rolls back every delete made so far.
				List<FamilyDeviceRelation> faDeviceRelations=queryForAll();
				for (FamilyDeviceRelation faDeviceRelation : faDeviceRelations) {
					delete(faDeviceRelation);
				}
				return null;
			}
		});
	}
	
	
	/**
	 * 批量增加数据
	 * @param list
	 * @throws SQLException
	 */
	public void insertData( final List<FamilyDeviceRelation> list) throws SQLException{
		TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				for (int i = 0; i < list.size(); i++) {
					// createOrUpdate runs for each item in the same transaction, so a failure on
					// any item undoes the whole batch.
					createOrUpdate(list.get(i));
				}
				return null;
			}
		});
	}
	
	
}
