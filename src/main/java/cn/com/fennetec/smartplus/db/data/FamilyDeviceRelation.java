/*
 * Link row tying a family id and an optional room id to a BLDeviceInfo, plus an sdid string. Rows
 * are keyed by a database-generated long id.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = FamilyDeviceRelationDao.class,tableName = "familyDeviceRelationTable")
public class FamilyDeviceRelation {
	/**
	 * The database assigns this on create, and ORMLite writes it back into the object. Callers
	 * leave it at 0 before saving.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String familyId;
	@DatabaseField(canBeNull = true)
	private String roomId;
	/**
	 * Stored in column did as the device's id only. Because foreignAutoRefresh is not set, a
	 * queried row's deviceInfo carries just that id until it is refreshed.
	 */
	@DatabaseField(columnName = "did", foreign = true)
	private BLDeviceInfo deviceInfo;
	
	@DatabaseField
	private String sdid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public BLDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(BLDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public String getSdid() {
		return sdid;
	}
	
	public void setSdid(String sdid) {
		this.sdid = sdid;
	}
}
