/*
 * Reads and writes module rows (BLModuleInfo keyed by a String id) through ORMLite query, update
 * and delete builders, matching on the device id, sub-device id, family, room, type and flag
 * columns. A device is addressed by did plus subDevId, and an empty sdid argument matches rows
 * whose subDevId is null or empty, so a gateway's own modules are told apart from those of its
 * children. deleteModule is the cascade that the family, room and list deletes go through: it
 * removes the module row, then its rows in the module-device, action, status and remote-button
 * tables, and when a device has no modules left, its room links too.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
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

/**
 * 模块设备数据库
 */

public class BLModuleInfoDao extends BaseDaoImpl<BLModuleInfo, String> {

    public BLModuleInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleInfo.class);
    }

    public BLModuleInfoDao(ConnectionSource connectionSource, Class<BLModuleInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    /**
     * Sets roomId on every module row of the device did, whatever its subDevId, so a gateway's
     * modules and its children's modules all move together.
     */
    public void updateModuleRoomId(String did,String newRoomId) throws SQLException{
        UpdateBuilder<BLModuleInfo, String> builder = updateBuilder();
        builder.updateColumnValue("roomId",newRoomId);
        Where<BLModuleInfo, String> where= builder.where();
        where.eq("did",did);

        update(builder.prepare());
    }
    /**
     * With an empty sdid only the did's own rows (subDevId null or empty) change, otherwise only
     * that one child's rows; the sub-device test is then joined to the did match with AND.
     */
    public void updateModuleRoomId(String did,String sdid,String newRoomId) throws SQLException{
        UpdateBuilder<BLModuleInfo, String> builder = updateBuilder();
        builder.updateColumnValue("roomId",newRoomId);
        Where<BLModuleInfo, String> where= builder.where();
        if (TextUtils.isEmpty(sdid)){
            where.isNull("subDevId").or().eq("subDevId","");
        }else {
            where.eq("subDevId",sdid);
        }
        where.and();
        where.eq("did",did);

        update(builder.prepare());
    }
    /**
     * 查询设备关联的所有模块
     */
    public List<BLModuleInfo> queryModuleInfoByDeviceId(String did) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("did", did);

        return query(builder.prepare());
    }
    /**
     * 查询设备关联的所有模块
     */
    public List<BLModuleInfo> queryModuleInfoByDeviceId(String did, int type) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("did", did).and().eq("type", type);

        return query(builder.prepare());
    }
    /**
     * 查询家庭下的所有模块
     */
    public List<BLModuleInfo> queryFamilyAllModuleList(String familyId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId);

        return query(builder.prepare());
    }
    /**
     * 查询家庭下的所有模块
     */
    public List<BLModuleInfo> queryFamilyAllModuleList(String familyId, int moduleType) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId).and().eq("type", moduleType);

        return query(builder.prepare());
    }
    /**
     * 查询家庭下的所有摇控类模块
     */
    public List<BLModuleInfo> queryFamilyAllTcModuleList(String familyId) throws java.sql.SQLException {
        // where.and(...) takes three clauses at once: the family match, a flag other than 2, and a
        // type of 15, 16 or 17 grouped inside a single OR.
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.and(where.eq("familyId", familyId), where.ne("flag", 2),
                where.or(where.eq("type", 15), where.eq("type", 16), where.eq("type", 17)));

        return query(builder.prepare());
    }
    /**
     * 查询家庭下的所有开关模块
     */
    public List<BLModuleInfo> queryFamilySwitchModuleList(String familyId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("type", 10).or().eq("type", 18).or().eq("type", 22).or().eq("type", 19)
                .or().eq("type", 21).or().eq("type",15).or().eq("type", 16).or().eq("type", 17)
                .and().eq("familyId", familyId);

        return query(builder.prepare());
    }

    /**
     * 查询网关下附属子设备列表
     */
    public List<BLModuleInfo> queryGetwaySubDevModuleList(String familyId, String getwayDevId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.isNotNull("subDevId").and().ne("subDevId", "")
                .and().eq("did", getwayDevId).and().eq("familyId",familyId).and().ne("type",6);

        return query(builder.prepare());
    }

    /**
     * 查询总控模块
     */
    public BLModuleInfo queryCtrCentreModuleInfo(String familyId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();


        where.eq("familyId", familyId).and().eq("type", 4)
                .and().isNull("roomId");

        List<BLModuleInfo> moduleList = query(builder.prepare());
        if (!moduleList.isEmpty()) {
            return moduleList.get(0);
        }

        return null;
    }
    /**
     * 查询首页要显示的模块
     */
    public List<BLModuleInfo> queryHomeShowModuleList(String familyId, String roomId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId);
        where.and();
        if (TextUtils.isEmpty(roomId)) {
            where.isNull("roomId");
        } else {
            where.eq("roomId", roomId);
        }
        where.and().ne("flag", 2).and().ne("type", 6).and().ne("type", 5)
                .and().ne("type", 104).and().ne("type", 104).and().ne("type", 103)
                .and().ne("type", 102).and().ne("type", 101);

        builder.orderBy("orderIndex", true);

        return query(builder.prepare());
    }
    /**
     * 查询房间下模块列表
     */
    public List<BLModuleInfo> queryDevModuleListByFamilyId(String familyId,String roomId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.not().isNull("did").or().ne("did", "");
        where.and().eq("familyId",familyId).and().eq("roomId", roomId).and()
                .ne("type", 6).and().ne("type", 5)
                .and().ne("type", 104).and().ne("type", 104).and().ne("type", 103)
                .and().ne("type", 102).and().ne("type", 101);

        builder.orderBy("orderIndex", true);
        return query(builder.prepare());
    }
    /**
     * 查询要更新的模块信息
     */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId).and().isNull("roomId").and().ne("flag", 2).and()
                .ne("type", 6);
        builder.orderBy("orderIndex", true);
        return query(builder.prepare());
    }
    /**
     * 查询房间下指定类型的模块
     */
    public List<BLModuleInfo> queryModuleListByType(String familyId, String roomId, int moduleType) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();
        where.eq("familyId", familyId);
        where.and();
        if (TextUtils.isEmpty(roomId)) {
            where.isNull("roomId");
        } else {
            where.eq("roomId", roomId);
        }
        where.and().eq("type", moduleType);
        builder.orderBy("orderIndex", true);
        return query(builder.prepare());
    }
    /**
     * 查询要更新的模块信息
     */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId).and().eq("roomId", roomId).and().ne("flag", 2).and()
                .ne("type", 6);
        builder.orderBy("orderIndex", true);
        return query(builder.prepare());
    }
    /**
     * 查询房间下的同类型模块
     */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId, int modultype) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId).and().eq("roomId", roomId)
                .and().eq("type", modultype).and().ne("flag", 2)
                .and().ne("type", 6);
        builder.orderBy("orderIndex", true);

        return query(builder.prepare());
    }

    /**
     * 查询家庭下的同类型模块
     */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, int modultype) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        where.eq("familyId", familyId).and().eq("type", modultype).and().ne("flag", 2)
                .and().ne("type", 6);
        builder.orderBy("orderIndex", true);

        return query(builder.prepare());
    }

    /**
     * 通过家庭id删除模块和模块设备关系数据
     */
    public void deleteModuleByFamilyId(String familyId) throws java.sql.SQLException {
        List<BLModuleInfo> list = queryModuleListByFamilyId(familyId);
        deleteModuleList(list);
    }

    /**
     * 通过房间id删除模块和模块设备关系数据
     */
    public void deleteModuleByRoomId(String familyId, String roomId) throws java.sql.SQLException {
        List<BLModuleInfo> list = queryModuleListByFamilyId(familyId, roomId);
        deleteModuleList(list);
    }
    /**
     * 在事务中删除模块列表及其关联数据
     */
    public void deleteModuleList(final List<BLModuleInfo> list) throws java.sql.SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (BLModuleInfo moduleInfo : list) {
                    deleteModule(moduleInfo);
                }
                return null;
            }
        });
    }

    /**
     * 根据设备id查询模块
     */
    public BLModuleInfo queryModuleInfoByDeviceId(String did, String sdid) throws java.sql.SQLException {
        QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
        Where<BLModuleInfo, String> where = builder.where();

        if (TextUtils.isEmpty(sdid)) {
            where.isNull("subDevId").or().eq("subDevId", "");
        } else {
            where.eq("subDevId", sdid);
        }
        where.and();
        where.eq("did", did);

        List<BLModuleInfo> moduleInfoList = query(builder.prepare());

        if (!moduleInfoList.isEmpty()) {
            return moduleInfoList.get(0);
        }

        return null;
    }

    /**
     * 根据设备id查询家庭下的模块列表，did为空时返回null
     */
    public List<BLModuleInfo> queryModuleListByDeviceId(String familyId, String did, String sdid) throws java.sql.SQLException {
        List<BLModuleInfo> moduleList = null;
        if (!TextUtils.isEmpty(did)) {
            QueryBuilder<BLModuleInfo, String> builder = queryBuilder();
            Where<BLModuleInfo, String> where = builder.where();

            if (TextUtils.isEmpty(sdid)) {
                where.isNull("subDevId").or().eq("subDevId", "");
            } else {
                where.eq("subDevId", sdid);
            }
            where.and();
            where.eq("did", did);
            where.and().eq("familyId", familyId);
            where.and().ne("type", 6);

            moduleList = query(builder.prepare());
        }

        return moduleList;
    }

    /**
     * 通过did删除模块数据
     */
    public int deleteModuleByDeviceId(String did, String sdid) throws java.sql.SQLException {
        DeleteBuilder<BLModuleInfo, String> builder = deleteBuilder();

        Where<BLModuleInfo, String> where = builder.where();

        if (TextUtils.isEmpty(sdid)) {
            where.isNull("subDevId").or().eq("subDevId", "");
        } else {
            where.eq("subDevId", sdid);
        }
        where.and();
        where.eq("did", did);

        return delete(builder.prepare());
    }

    /**
     * 删除模块信息
     */
    public void deleteModule(BLModuleInfo moduleInfo) throws java.sql.SQLException {
        // The row is removed first so that the later lookup of the device's remaining modules no
        // longer finds this one.
        deleteById(moduleInfo.getModuleId());
        //1 删除模块设备相关的关系表
        BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(connectionSource, BLModuleDevInfo.class);
        // Links between this module and its devices are removed whatever the module's followDev
        // value.
        moduleDevTableDao.deleteByModuleId(moduleInfo.getModuleId());

        // Device cleanup runs only for modules with followDev 1 and a did; the non-empty did also
        // means queryModuleListByDeviceId returns a list rather than null.
        if (moduleInfo.getFollowDev() == 1 && !TextUtils.isEmpty(moduleInfo.getDid())) { //只在删除设备相关的模块时操作
            List<BLModuleInfo> moduleList = queryModuleListByDeviceId(moduleInfo.getFamilyId(), moduleInfo.getDid(),
                    moduleInfo.getSubDevId());
            // An empty list means no other module in this family, type 6 aside, still points at
            // the same did and subDevId, so the device itself can be dropped.
            if (moduleList.isEmpty()) {
                String did;
                // The room relation is keyed by the child id for a sub-device and by did
                // otherwise; for example did "A" with subDevId "B" gives "B", while did "A" with
                // no subDevId gives "A".
                if (TextUtils.isEmpty(moduleInfo.getSubDevId())) {
                    did = moduleInfo.getDid();
                } else {
                    did = moduleInfo.getSubDevId();
                }

                //2  删除该设备关联的房间信息
                FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(connectionSource, FamilyDeviceRelation.class);
                familyDeviceRelationDao.deleteRoomDeviceRelationByDeviceId(did);

                // For a gateway each child module is deleted recursively; children have a
                // non-empty subDevId, so the recursion never re-enters this branch and stops after
                // one level.
                if (TextUtils.isEmpty(moduleInfo.getSubDevId())) { //网关类型的需要同时删除下属设备及其下述模块
                    List<BLModuleInfo> temp = queryGetwaySubDevModuleList(moduleInfo.getFamilyId(), moduleInfo.getDid());
                    for (BLModuleInfo subModule : temp) {
                        deleteModule(subModule);
                    }
                }

                //3 删除设备表数据表
                moduleDevTableDao.deleteByDevId(moduleInfo.getDid(), moduleInfo.getSubDevId());
            }
        }
        // 5 删除行动
        BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao(connectionSource, BLActionsInfo.class);
        // Actions, status rows and, for remote-type modules, button rows are removed for each
        // deleted module, whether or not the device cleanup above ran.
        actionsInfoDao.deleteModuleActionsInfo(moduleInfo.getModuleId());

        //6 删除模块状态
        BLModuleStatusInfoDao moduleStatusInfoDao = new BLModuleStatusInfoDao(connectionSource,
                BLModuleStatusInfo.class);
        moduleStatusInfoDao.deleteMoudleStatusByMoudelId(moduleInfo.getModuleId());

        //6 删除遥控器或红外模块按键
        if (BLModuleType.isRmModule(moduleInfo.getType())){
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(connectionSource, BLRmButtonInfo.class);
            btnInfoDao.deleteBtnMyModuleId(moduleInfo.getModuleId());
        }
    }

    /**
     * 删除相关模块信息
     */
    public void deleteDevRelationModule(String did, String sdid) throws java.sql.SQLException {
        BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(connectionSource, BLModuleDevInfo.class);
        // The links are read before they are deleted so the ids of the affected modules are still
        // known afterwards.
        List<BLModuleDevInfo> moduleDevList = moduleDevTableDao.queryModuleListByDeviceId(did, sdid);
        moduleDevTableDao.deleteByDevId(did, sdid);

        for (int i = 0; i < moduleDevList.size(); i++) {
            BLModuleDevInfo moduleDevInfo = moduleDevList.get(i);
            // Checked after the delete, so an empty list means the removed device was this
            // module's last link; only then is the module row deleted, and only that row, without
            // the action and status cleanup done by deleteModule.
            List<BLModuleDevInfo> devList = moduleDevTableDao.queryModuleDevList(moduleDevInfo.getModuleId()); //模块下关联设备为空
            if (devList.isEmpty()) {
                deleteById(moduleDevInfo.getModuleId());
            }
        }
    }

    /**
     * 增加或更新模块设备信息
     */
    public void createOrUpdate(final List<BLModuleInfo> moduleList) throws java.sql.SQLException {
        // Each element goes to the inherited single-object createOrUpdate, which inserts or
        // updates by id, inside one transaction, so a failure on any element rolls back the whole
        // list.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (BLModuleInfo device : moduleList) {
                    createOrUpdate(device);
                }
                return null;
            }
        });
    }

    /**
     * 查询模块主信息
     */
    public BLModuleInfo queryMasterModuleInfo(String did) throws java.sql.SQLException {
        // A single module is returned directly unless it is a remote-type module; otherwise the
        // first type 3 row with no subDevId wins. Example: modules of types 3 (no subDevId) and 15
        // give the type 3 row, and a lone remote-type module is returned only if it is itself type
        // 3 with no subDevId, else null.
        List<BLModuleInfo> moduleList = queryModuleInfoByDeviceId(did);
        if (moduleList.size()==1 && !BLModuleType.isRmModule(moduleList.get(0).getType())) {
            return moduleList.get(0);
        } else {
            for (int i = 0; i < moduleList.size(); i++) {
                if (moduleList.get(i).getType() == 3  &&
                        TextUtils.isEmpty(moduleList.get(i).getSubDevId())) {
                    return moduleList.get(i);
                }
            }
        }
        return null;
    }

}
