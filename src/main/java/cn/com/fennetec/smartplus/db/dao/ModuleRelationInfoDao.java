/*
 * Data-access object for ModuleRelationInfo rows keyed by a String id. It is built on either a
 * DatabaseHelper's connection source or a supplied one, and it adds one lookup by the relationId
 * column to the inherited create, query and delete methods.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ModuleRelationInfoDao extends BaseDaoImpl<ModuleRelationInfo, String> {
    public ModuleRelationInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), ModuleRelationInfo.class);
    }

    public ModuleRelationInfoDao(ConnectionSource connectionSource,
                                 Class<ModuleRelationInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Filters on relationId equality and returns the first row of the result, or null when nothing
     * matches. If several rows share the value, which one comes first depends on the database's
     * unspecified ordering.
     */
    public ModuleRelationInfo queryStbChannelModule(String relationId) throws SQLException {
        QueryBuilder<ModuleRelationInfo, String> queryBuilder = queryBuilder();
        Where<ModuleRelationInfo, String> where = queryBuilder.where();
        where.eq("relationId", relationId);
        List<ModuleRelationInfo> list = queryBuilder.query();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }
}
