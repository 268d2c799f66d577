/*
 * Stores status rows per module (BLModuleStatusInfo, Long key), looked up and deleted by moduleId.
 * createOrUpdate is overridden so that a row is written only when no row with the same moduleId
 * and value exists yet.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块状态数据库
 */

public class BLModuleStatusInfoDao extends BaseDaoImpl<BLModuleStatusInfo, Long> {

    public BLModuleStatusInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleStatusInfo.class);
    }

    public BLModuleStatusInfoDao(ConnectionSource connectionSource, Class<BLModuleStatusInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 删除模块状态
     */
    public int deleteMoudleStatusByMoudelId(String moudelId) throws java.sql.SQLException {
        // Deletes every status row of the module and returns the count;
        // BLModuleInfoDao.deleteModule calls this in its cascade.
        DeleteBuilder<BLModuleStatusInfo, Long> builder = deleteBuilder();

        builder.where().eq("moduleId", moudelId);

        return delete(builder.prepare());
    }

    /**
     * 查询模块状态列表
     */
    public List<BLModuleStatusInfo> queryByMoudelId(String moudelId) throws java.sql.SQLException {
        QueryBuilder<BLModuleStatusInfo, Long> builder = queryBuilder();
        Where<BLModuleStatusInfo, Long> where = builder.where();

        where.eq("moduleId", moudelId);
        return query(builder.prepare());
    }

    /**
     * 仅在不存在相同模块id和值的记录时写入
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(BLModuleStatusInfo data) throws SQLException {
        // Both value and moduleId must match, so a row with a new value goes on to the inherited
        // createOrUpdate, which inserts or updates by id, while a repeated value writes nothing
        // and returns null instead of a CreateOrUpdateStatus, which callers must handle.
        Map<String, Object> queryMap = new HashMap<>();

        queryMap.put("value", data.getValue());
        queryMap.put("moduleId", data.getModuleId());

        if (queryForFieldValues(queryMap).size()==0){
            return super.createOrUpdate(data);
        }else {
            return null;
        }
    }

}
