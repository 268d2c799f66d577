/*
 * Stores the actions that belong to a module, queried and deleted by the moduleId column. Listing
 * returns them in ascending orderIndex. createOrUpdate is narrowed so this method never writes a
 * row for a moduleId and actionType pair that is already stored.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLActionsInfoDao extends BaseDaoImpl<BLActionsInfo, Long> {

    public BLActionsInfoDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), BLActionsInfo.class);
    }

    public BLActionsInfoDao(ConnectionSource connectionSource, Class<BLActionsInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 获取module下的所有action
     */
    public List<BLActionsInfo> queryActionsShowByModule(String moduleID) throws SQLException {
        QueryBuilder<BLActionsInfo, Long> queryBuilder = queryBuilder();
        queryBuilder.where().eq("moduleId", moduleID);
        queryBuilder.orderBy("orderIndex", true);
        return query(queryBuilder.prepare());
    }

    /**
     * 删除module下的全部action
     */
    public void deleteModuleActionsInfo(String moduleID) throws SQLException {
        // Removes all matching rows with one DELETE statement instead of loading them first.
        DeleteBuilder<BLActionsInfo, Long> actionsDeleteBuilder = deleteBuilder();
        actionsDeleteBuilder.where().eq("moduleId", moduleID);
        delete(actionsDeleteBuilder.prepare());
    }

    /**
     * Looks up rows with the same moduleId and actionType, and only when none exist runs the
     * normal ORMLite insert-or-update. If a match exists, nothing is written and the stored row
     * keeps its old values. In that case null is returned instead of a status, so callers must
     * check for null.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(BLActionsInfo data) throws SQLException {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("moduleId", data.getModuleId());
        fieldMap.put("actionType", data.getActionType());
        List<BLActionsInfo> dbData = queryForFieldValues(fieldMap);
        if (dbData.size() == 0)
            return super.createOrUpdate(data);
        return null;
    }
}
