/*
 * Table-mapped entity for cloudCategoryInfoTable with one row per dirid. Each row holds a dirpid,
 * dirname, diricon, a version string and an int rank, all exposed through plain get/set pairs.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.CloudCategoryInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cloudCategoryInfoTable",daoClass = CloudCategoryInfoDao.class)
public class CloudCategoryInfo implements Serializable {
	private static final long serialVersionUID = -8875180363420508272L;
	/**
	 * dirid is the primary key, so saving through createOrUpdate with an existing dirid overwrites
	 * that row instead of adding one.
	 */
	@DatabaseField(id = true)
	private String dirid;
	@DatabaseField
	private String dirpid;
	@DatabaseField
	private String dirname;
	@DatabaseField
	private String diricon;
	@DatabaseField
	private String version;
	/**
	 * An int column, so a category saved without calling setRank stores 0.
	 */
	@DatabaseField
	private int rank;
	public String getDirid() {
		return dirid;
	}
	public void setDirid(String dirid) {
		this.dirid = dirid;
	}
	public String getDirpid() {
		return dirpid;
	}
	public void setDirpid(String dirpid) {
		this.dirpid = dirpid;
	}
	public String getDirname() {
		return dirname;
	}
	public void setDirname(String dirname) {
		this.dirname = dirname;
	}
	public String getDiricon() {
		return diricon;
	}
	public void setDiricon(String diricon) {
		this.diricon = diricon;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
}
