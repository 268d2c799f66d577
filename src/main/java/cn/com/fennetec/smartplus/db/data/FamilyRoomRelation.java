/*
 * Link row mapping a family id to a BLRoomInfo, keyed by a database-generated long id.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = FamilyRoomRelationDao.class,tableName = "familyRoomRelationTable")
public class FamilyRoomRelation {
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String familyId;
	/**
	 * Stored in column roomId as the room's id only. Without foreignAutoRefresh, the other
	 * BLRoomInfo fields stay unset after a query.
	 */
	@DatabaseField(columnName = "roomId", foreign = true)
	private BLRoomInfo roomInfo;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public BLRoomInfo getRoomInfo() {
		return roomInfo;
	}
	public void setRoomInfo(BLRoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}
	public String getFamilyId() {
		return familyId;
	}
	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}
}
