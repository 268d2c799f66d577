/*
 * ORMLite entity for MS1SearchHistoryInfo, handled by MS1SearchHistoryInfoDao, with one row per
 * distinct search word.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.MS1SearchHistoryInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A music search word; searching it again only renews its time.
 */
@DatabaseTable(tableName = "MS1SearchHistoryInfo", daoClass = MS1SearchHistoryInfoDao.class)
public class MS1SearchHistoryInfo {

    /**
     * The word itself is the primary key, so a repeated search cannot add a second row.
     */
    @DatabaseField(id = true)
    private String searchKey;
    /**
     * Stored as a long; it is 0 on a new object until set.
     */
    @DatabaseField
    private long searchTime;

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

}
