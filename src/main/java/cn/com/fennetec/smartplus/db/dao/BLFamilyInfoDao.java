/*
 * Saves and removes family records and keeps the tables that hang off a family in step. Deleting a
 * family removes its row, then its device relations, its rooms and its modules. It does this
 * through DAOs built on the same connection source. Saving a family list writes each family
 * together with a user-family link row inside one transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.db.data.FamilyRoomRelation;
import cn.com.fennetec.smartplus.db.data.UserFamilyRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLFamilyInfoDao extends BaseDaoImpl<BLFamilyInfo, String> {
    public BLFamilyInfoDao(DatabaseHelper ds) throws SQLException {
        super(ds.getConnectionSource(), BLFamilyInfo.class);
    }

    public BLFamilyInfoDao(ConnectionSource connectionSource, Class<BLFamilyInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 删除家庭，和家庭下面的房间设备信息
     */
    public void deleteFamily(BLFamilyInfo family) throws SQLException {
        // A null family is ignored rather than raising an error.
        if (family != null) {
            deleteFamilyById(family.getFamilyId());
        }
    }

    public void deleteFamilyById(String familyId) throws SQLException {
        if (familyId != null) {
            // The family row goes first; the steps below are separate calls with no enclosing
            // transaction, so an exception partway leaves the later tables untouched.
            deleteById(familyId);
            //删除家庭下所有的房间
            // 先删家庭设备关联表信息
            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(connectionSource, FamilyDeviceRelation.class);
            familyDeviceRelationDao.deleteRoomDeviceRelationByFamilyId(familyId);
            // 再删房间表 房间设备关联表信息
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(connectionSource, FamilyRoomRelation.class);
            BLRoomInfoDao roomDao = new BLRoomInfoDao(connectionSource, BLRoomInfo.class);
            // The family's room list is read through the family-room relation DAO and handed, with
            // the family id, to the room DAO that performs the deletion.
            roomDao.deleteRoomList(familyRoomRelationDao.queryFamilyAllRoomList(familyId), familyId);

            //删除家庭下所有的模块信息
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(connectionSource, BLModuleInfo.class);
            blModuleInfoDao.deleteModuleByFamilyId(familyId);

        }
    }


    public void createFamilyList(final List<BLFamilyInfo> list, final String userId) throws SQLException {
        // If any insert throws, the transaction rolls back both the families and the links written
        // so far.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                UserFamilyRelationDao userdao = new UserFamilyRelationDao(connectionSource, UserFamilyRelation.class);
                for (BLFamilyInfo familyInfo :
                        list) {
                    // The family itself is merged by createOrUpdate, but the link row below is
                    // always inserted with create rather than merged.
                    createOrUpdate(familyInfo);

                    //创建好家庭表后在插入user_family表中
                    UserFamilyRelation uf = new UserFamilyRelation();
                    uf.setFamilyInfo(familyInfo);
                    uf.setUserId(userId);
                    userdao.create(uf);
                }

                return null;
            }
        });
    }
}
