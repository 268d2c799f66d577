/*
 * Stores room rows keyed by a string room id and keeps the family-room link table in step with
 * them. Each bulk method wraps its loop in one ORMLite transaction on the shared connection
 * source, so a failure part way through rolls back every row written in that call. Removing a room
 * also clears its device links, its family link and its modules. Those deletes go through sibling
 * DAOs built on the same connection source, which lets them join the caller's transaction.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BLRoomInfoDao extends BaseDaoImpl<BLRoomInfo, String> {
    public BLRoomInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLRoomInfo.class);
    }

    public BLRoomInfoDao(ConnectionSource connectionSource, Class<BLRoomInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Does nothing unless both ids are non-empty. Otherwise it deletes the room row first, then
     * the room's device relations, then the family-room relation, then the modules for that family
     * and room. It opens no transaction itself; deleteRoomList supplies one around its calls.
     */
    public void deleteRoom(final String familyId,final String roomId) throws SQLException {
        if(!TextUtils.isEmpty(familyId)&&!TextUtils.isEmpty(roomId))
        {
            deleteById(roomId);
            FamilyDeviceRelationDao familyDeviceRelationDao=new FamilyDeviceRelationDao(connectionSource,FamilyDeviceRelation.class);
            familyDeviceRelationDao.deleteRoomDeviceRelationByRoomId(roomId);
            FamilyRoomRelationDao familyRoomRelationDao=new FamilyRoomRelationDao(connectionSource,FamilyRoomRelation.class);
            familyRoomRelationDao.deleteRoomDeviceRelation(roomId,familyId);
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(connectionSource,BLModuleInfo.class);
            blModuleInfoDao.deleteModuleByRoomId(familyId,roomId);
        }
    }
    /**
     * Deletes each listed room for the given family inside one transaction; an empty list commits
     * with no statement run. A room with an empty id is passed over by the check in deleteRoom.
     */
    public void deleteRoomList(final List<BLRoomInfo> list, final String familyId)  throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                    for (BLRoomInfo roomInfo : list) {
                            deleteRoom(familyId, roomInfo.getRoomId());
                    }

                return null;
            }
        });
    }

    /**
     * Upserts each room, then inserts a new relation row tying it to familyId. The relation goes
     * through create rather than createOrUpdate, so it is an insert every time. All rows for the
     * list commit or roll back together.
     */
    public void createRoomList(final List<BLRoomInfo> list, final String familyId)  throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // One relation DAO is built per call and reused for every room in the loop.
                FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(connectionSource,FamilyRoomRelation.class);
                for (BLRoomInfo roomInfo : list) {
                    createOrUpdate(roomInfo);
                    FamilyRoomRelation relation = new FamilyRoomRelation();
                    relation.setRoomInfo(roomInfo);
                    relation.setFamilyId(familyId);
                    relationDao.create(relation);
                }
                return null;
            }
        });
    }

    /**
     * Same as the list version but covers several families at once: each map key is a family id
     * and its list holds that family's rooms. Example: {"f1": [r1, r2], "f2": [r3]} upserts three
     * rooms and inserts three relations, two for f1 and one for f2, in a single transaction.
     */
    public void createRoomList(final HashMap<String, List<BLRoomInfo>> data) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(connectionSource,FamilyRoomRelation.class);
                Iterator<Map.Entry<String, List<BLRoomInfo>>> iter = data.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, List<BLRoomInfo>> item = iter.next();
                    String familyId = item.getKey();
                    List<BLRoomInfo> infoList = item.getValue();
                    for(BLRoomInfo roomInfo : infoList) {
                        createOrUpdate(roomInfo);
                        FamilyRoomRelation relation = new FamilyRoomRelation();
                        relation.setRoomInfo(roomInfo);
                        relation.setFamilyId(familyId);
                        relationDao.create(relation);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Only upserts the room rows and leaves family links untouched, so this call attaches no room
     * to any family.
     */
    public void updateRoomList(final List<BLRoomInfo> list) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (BLRoomInfo roomInfo : list) {
                    createOrUpdate(roomInfo);
                }
                return null;
            }
        });
    }

}
