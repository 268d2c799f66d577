/*
 * Manages rows that link rooms to families and reads rooms through them. queryFamilyAllRoomList
 * joins BLRoomInfo to the relation rows of one family, sorted by orderIndex ascending.
 * queryShowRoomList narrows that list to rooms that have modules, using BLModuleInfoDao on the
 * same connection. create skips a row whose roomId and familyId pair already exists, and deleting
 * by family also removes that family's modules.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 家庭和房间的对应关系
 */
public class FamilyRoomRelationDao extends BaseDaoImpl<FamilyRoomRelation,Long>{
	
	public FamilyRoomRelationDao( DatabaseHelper helper) throws SQLException{
	    super(helper.getConnectionSource(), FamilyRoomRelation.class);
	}

	public FamilyRoomRelationDao( ConnectionSource connectionSource,  Class<FamilyRoomRelation> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * 获取显示的Room列表
	 * @param familyId
	 * @return
	 * @throws SQLException 
	 */
	public List<BLRoomInfo> queryShowRoomList(String familyId) throws SQLException{
		// Issues one module query per room and appends matches in sequence, so the sorted order is
		// kept. For example, for rooms A, B, C where only B has modules, the result is [B].
		List<BLRoomInfo> roomList=queryFamilyAllRoomList(familyId);
		List<BLRoomInfo> noEmptyRoomList=new ArrayList<BLRoomInfo>();
		BLModuleInfoDao blModuleInfoDao=new BLModuleInfoDao(this.connectionSource,BLModuleInfo.class);
		for (int i = 0; i < roomList.size(); i++) {
			List<BLModuleInfo> moduleList=blModuleInfoDao.queryModuleListByFamilyId(familyId,roomList.get(i).getRoomId());
			if (!moduleList.isEmpty()) {
				noEmptyRoomList.add(roomList.get(i));
			}
		}
		return noEmptyRoomList;
	}
	
	/**
	 * 获取所有添加的房间
	 * @return
	 * @throws SQLException 
	 */
	public List<BLRoomInfo> queryFamilyAllRoomList(String familyId) throws SQLException{
		QueryBuilder<FamilyRoomRelation, Long> queryBuilder=this.queryBuilder();
		queryBuilder.where().eq("familyId", familyId);
		
		BLRoomInfoDao roomInfoDao=new BLRoomInfoDao(this.connectionSource,BLRoomInfo.class);
		QueryBuilder<BLRoomInfo, String> roomQueryBuilder = roomInfoDao.queryBuilder();
		//正序排列
		roomQueryBuilder.orderBy("orderIndex", true);
		// The relation query only restricts the join, so rooms without a relation row for this
		// family are excluded.
		List<BLRoomInfo> list=roomInfoDao.query(roomQueryBuilder.join(queryBuilder).prepare());
		return list;
	}
	
	/**
	 * 重写创建方法，已存在相同关系时不创建
	 * @throws SQLException 
	 * @see com.j256.ormlite.dao.BaseDaoImpl#create(java.lang.Object)
	 */
	@Override
	public int create(FamilyRoomRelation data) throws SQLException {
		Map<String,Object> map=new HashMap<String, Object>();
		// data.getRoomInfo() must be non-null. Duplicates are judged only by roomId and familyId,
		// and create returns 0 when one already exists.
		map.put("roomId", data.getRoomInfo().getRoomId());
		map.put("familyId", data.getFamilyId());
		List<FamilyRoomRelation> findList=this.queryForFieldValues(map);
		if (findList.size()==0) {
			return super.create(data);
		}
		return 0;
	}
	
	
	/**
	 * 根据家庭id删除家庭和房间对应的关系
	 * @param familyId
	 * @throws SQLException 
	 */
	public void deleteRoomDeviceRelationByFamilyId(String familyId) throws SQLException {
		 DeleteBuilder<FamilyRoomRelation, Long> deleteBuilder = this.deleteBuilder();
		 deleteBuilder.where().eq("familyId", familyId);
		 this.delete(deleteBuilder.prepare());

		// After the relation rows are gone, the family's modules are deleted too.
		// deleteRoomDeviceRelation below does not do this for a single room.
		BLModuleInfoDao blModuleInfoDao=new BLModuleInfoDao(this.connectionSource,BLModuleInfo.class);
		blModuleInfoDao.deleteModuleByFamilyId(familyId);
	}
	
	/**
	 * 根据房间id和家庭id删除关联关系
	 * @param roomId
	 * @param familyId
	 * @throws SQLException
	 */
	public void deleteRoomDeviceRelation(String roomId,String familyId) throws SQLException {
		 DeleteBuilder<FamilyRoomRelation, Long> deleteBuilder = this.deleteBuilder();
		 Where<FamilyRoomRelation, Long> where=deleteBuilder.where();
		 where.eq("roomId", roomId);
		 where.and();
		 where.eq("familyId", familyId);
		 this.delete(deleteBuilder.prepare());
	}
	
	
}
