/*
 * Table-mapped entity holding one row of int settings per moduleId: status, mode, temperature and
 * three wind values. Each setting has a plain get/set pair, and ORMLite and callers both read and
 * write through these accessors.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLCloudAcInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Declares no serialVersionUID. The JVM therefore derives one from the class shape, and any field
 * change makes earlier serialized forms unreadable.
 */
@DatabaseTable(tableName = "BLCloudAcInfo", daoClass = BLCloudAcInfoDao.class)
public class BLCloudAcInfo implements Serializable{
	
	
	@DatabaseField
	private int status;
	@DatabaseField
	private int mode;
	@DatabaseField
	private int tem;
	@DatabaseField
	private int windIrect;
	@DatabaseField
	private int windSpeed;
	@DatabaseField
	private int windSweeper;
	/**
	 * moduleId is the primary key, so the table keeps one row per module, and createOrUpdate with
	 * an existing moduleId overwrites that row's settings.
	 */
	@DatabaseField(id = true)
	private String moduleId;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getTem() {
		return tem;
	}
	public void setTem(int tem) {
		this.tem = tem;
	}
	public int getWindIrect() {
		return windIrect;
	}
	public void setWindIrect(int windIrect) {
		this.windIrect = windIrect;
	}
	public int getWindSpeed() {
		return windSpeed;
	}
	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}
	public int getWindSweeper() {
		return windSweeper;
	}
	public void setWindSweeper(int windSweeper) {
		this.windSweeper = windSweeper;
	}
	public String getModuleId() {
		return moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
}
