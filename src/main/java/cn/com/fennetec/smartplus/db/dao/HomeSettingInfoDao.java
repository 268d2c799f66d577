/*
 * Keeps one home-screen choice per family, room and type, and each choice holds a device did. The
 * camera, A1 and music wrappers fix the type to 3, 1 or 2. putHomeShow replaces a choice by
 * deleting matching rows and inserting a new one, and queryHomeShowInfo reads it back with the
 * same key. A null or empty roomId means the family-level entry and is stored and looked up as
 * NULL.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.HomeSettingInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class HomeSettingInfoDao extends BaseDaoImpl<HomeSettingInfo,Long> {

    public HomeSettingInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(),HomeSettingInfo.class);
    }

    public HomeSettingInfoDao(ConnectionSource connectionSource, Class<HomeSettingInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * These are the values written to the type column by the wrappers. queryHomeShowInfo is public
     * and accepts any int, but stores happen only through these three.
     */
    private static final int TYPE_A1 = 1;
    private static final int TYPE_MUSIC = 2;
    private static final int TYPE_CAMERA = 3;

    public HomeSettingInfo queryCameraHomeShowInfo(String familyId, String roomId) throws SQLException {
        return queryHomeShowInfo(familyId, roomId, TYPE_CAMERA);
    }

    public void putCameraHomeShow(String familyId, String roomId, String did) throws SQLException {
        putHomeShow(familyId, roomId, did, TYPE_CAMERA);
    }

    public HomeSettingInfo queryA1HomeShowInfo(String familyId, String roomId) throws SQLException {
        return queryHomeShowInfo(familyId, roomId, TYPE_A1);
    }

    public void putA1HomeShow(String familyId, String roomId, String did) throws SQLException {
        putHomeShow(familyId, roomId, did, TYPE_A1);
    }

    public HomeSettingInfo queryMusicHomeShowInfo(String familyId, String roomId) throws SQLException {
        return queryHomeShowInfo(familyId, roomId, TYPE_MUSIC);
    }

    public void putMusicHomeShow(String familyId, String roomId, String did) throws SQLException {
        putHomeShow(familyId, roomId, did, TYPE_MUSIC);
    }

    public HomeSettingInfo queryHomeShowInfo(String familyId, String roomId, int type) throws SQLException {

        QueryBuilder<HomeSettingInfo, Long> queryBuilder = this.queryBuilder();
        Where<HomeSettingInfo, Long> where = queryBuilder.where();
        where.eq("familyId", familyId);
        where.and();
        where.eq("type", type);
        where.and();
        // Null and empty roomId both become IS NULL, matching how putHomeShow stores them. For
        // example, after putA1HomeShow("f1", "", "d9"), queryA1HomeShowInfo("f1", null) finds the
        // row with did d9.
        if (TextUtils.isEmpty(roomId)) {
            where.isNull("roomId");
        } else {
            where.eq("roomId", roomId);
        }
        queryForAll();


        List<HomeSettingInfo> list = this.query(queryBuilder.prepare());
        // Returns the first match, or null when there is none.
        return list.isEmpty() ? null : list.get(0);
    }

    private void putHomeShow(String familyId, String roomId, String did, int type) throws SQLException {

        // Deleting first with the same key as the lookup means each put leaves just its new row
        // for that family, type and room.
        DeleteBuilder<HomeSettingInfo, Long> deleteBuilder = this.deleteBuilder();
        Where<HomeSettingInfo, Long> where = deleteBuilder.where();
        where.eq("familyId", familyId);
        where.and();
        where.eq("type", type);
        where.and();
        if (TextUtils.isEmpty(roomId)) {
            where.isNull("roomId");
        } else {
            where.eq("roomId", roomId);
        }

        this.delete(deleteBuilder.prepare());

        HomeSettingInfo homeSettingInfo = new HomeSettingInfo();
        homeSettingInfo.setDid(did);
        // An empty roomId is stored as NULL, so the IS NULL lookup above matches it.
        homeSettingInfo.setRoomId(TextUtils.isEmpty(roomId) ? null : roomId);
        homeSettingInfo.setFamilyId(familyId);
        homeSettingInfo.setType(type);

        this.createOrUpdate(homeSettingInfo);

    }
}
