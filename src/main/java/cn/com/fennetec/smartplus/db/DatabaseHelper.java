/*
 * Opens the app's local database as an encrypted SQLCipher file through ORMLite and manages its
 * tables. The constructor derives the password from a device identifier that is saved in settings
 * the first time it is read. onCreate makes every table the app uses. cleanDB empties most of
 * them, and onUpgrade clears data, drops two tables and calls onCreate to rebuild them. SQL errors
 * are only printed, so a failed step leaves the remaining steps in that block undone without
 * telling the caller.
 */
package cn.com.fennetec.smartplus.db;

import android.content.Context;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.BLSDKInfo;
import cn.com.fennetec.smartplus.db.data.BLStbBrandInfo;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;
import cn.com.fennetec.smartplus.db.data.CloudRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.db.data.FamilyRoomRelation;
import cn.com.fennetec.smartplus.db.data.HomeSettingInfo;
import cn.com.fennetec.smartplus.db.data.MS1ChannelAreaInfo;
import cn.com.fennetec.smartplus.db.data.MS1NetRadioClassify;
import cn.com.fennetec.smartplus.db.data.MS1NetRadioInfo;
import cn.com.fennetec.smartplus.db.data.MS1SearchHistoryInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.db.data.ProvinceCityInfo;
import cn.com.fennetec.smartplus.db.data.TTSCmdInfo;
import cn.com.fennetec.smartplus.db.data.UserFamilyRelation;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Changing the file name opens a fresh, empty database instead of the existing one.
	 */
	private static final String DATABASE_NAME = "econtrol2.db";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which wipes cached
	 * rows.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * 构造函数
	 */
	public DatabaseHelper(Context context) {
		// The password comes from getKey, so the same stored identifier must yield the same key
		// each time, or SQLCipher cannot read the existing file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, getKey(context));
	}

	// 创建数据表
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The if-not-exists form lets onUpgrade call this again while most tables still exist;
		// only the two dropped tables are actually rebuilt. The first failure skips every table
		// after it.
		try {
			TableUtils.createTableIfNotExists(connectionSource, BLActionsInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLDeviceInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLFamilyInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLModuleInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLModuleStatusInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLRoomInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLSDKInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, FamilyRoomRelation.class);
			TableUtils.createTableIfNotExists(connectionSource, FamilyDeviceRelation.class);
			TableUtils.createTableIfNotExists(connectionSource, UserFamilyRelation.class);
			TableUtils.createTableIfNotExists(connectionSource, CloudCategoryInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, CloudRoomInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLModuleDevInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLRmBrandInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLCloudAcInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLRmButtonCodeInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLRmButtonInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ProvinceCityInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ModuleRelationInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MS1SearchHistoryInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MS1ChannelAreaInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioClassify.class);
			TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, HomeSettingInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, AcSleepCurve.class);
			TableUtils.createTableIfNotExists(connectionSource, TTSCmdInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLStbBrandInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes rows but keeps tables. It runs through the helper's own connectionSource field, not
	 * a passed-in one. BLSDKInfo, CloudCategoryInfo and ProvinceCityInfo are created in onCreate
	 * but not cleared here, so their rows survive this call and an upgrade.
	 */
	public void cleanDB() {
		try {
			TableUtils.clearTable(connectionSource, BLActionsInfo.class);
			TableUtils.clearTable(connectionSource, BLDeviceInfo.class);
			TableUtils.clearTable(connectionSource, BLFamilyInfo.class);
			TableUtils.clearTable(connectionSource, BLModuleInfo.class);
			TableUtils.clearTable(connectionSource, BLModuleStatusInfo.class);
			TableUtils.clearTable(connectionSource, BLRoomInfo.class);
			TableUtils.clearTable(connectionSource, FamilyRoomRelation.class);
			TableUtils.clearTable(connectionSource, FamilyDeviceRelation.class);
			TableUtils.clearTable(connectionSource, UserFamilyRelation.class);
			TableUtils.clearTable(connectionSource, BLModuleDevInfo.class);
			TableUtils.clearTable(connectionSource, BLRmBrandInfo.class);
			TableUtils.clearTable(connectionSource, BLRmButtonCodeInfo.class);
			TableUtils.clearTable(connectionSource, BLRmButtonInfo.class);
			TableUtils.clearTable(connectionSource, ModuleRelationInfo.class);
			TableUtils.clearTable(connectionSource, MS1SearchHistoryInfo.class);
			TableUtils.clearTable(connectionSource, MS1ChannelAreaInfo.class);
			TableUtils.clearTable(connectionSource, CloudRoomInfo.class);
			TableUtils.clearTable(connectionSource, MS1NetRadioClassify.class);
			TableUtils.clearTable(connectionSource, MS1NetRadioInfo.class);
			TableUtils.clearTable(connectionSource, BLStbBrandInfo.class);
			TableUtils.clearTable(connectionSource, HomeSettingInfo.class);
			TableUtils.clearTable(connectionSource, TTSCmdInfo.class);
			TableUtils.clearTable(connectionSource, BLCloudAcInfo.class);
			TableUtils.clearTable(connectionSource, AcSleepCurve.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 升级数据表
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// 数据库版本变更后清空缓存
		cleanDB();
		// Dropping runs after cleanDB, and ignoreErrors set to true means a table that is already
		// missing does not throw.
		try {
			TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
			TableUtils.dropTable(connectionSource, BLRmBrandInfo.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Recreates the dropped tables with their current schema; tables that were only cleared
		// keep their old structure.
		onCreate(db, connectionSource);
	}

	/**
	 * Takes the identifier saved in settings first so the key stays stable across runs.
	 */
	private static String getKey(Context context) {
		String key;
		key = AppContents.getSettingInfo().getIemi();
		if (key == null) {
			// Only reached when nothing is saved yet. A null device id becomes "" and is saved as
			// well; since "" is not null, later runs reuse it and never fetch the device id again.
			key = BLCommonUtils.getDeviceId(context);
			if (key == null)
				key = "";
			AppContents.getSettingInfo().putIemi(key);
		}

		return getPhoneKey(context, key);
	}

	// str 为保存的 imei
	public static String getPhoneKey(Context context, String str) {
		// Joins the identifier, a dash and the app's byte value turned into a String with the
		// default charset. For an identifier "123", the input is "123-" followed by that text.
		// That string is hashed with MD5, and the MD5 result is then hashed with SHA-1 to give the
		// database key.
		byte[] bl = AppContents.getBL();
		String oldStr = str + "-" + new String(bl);

		String result = BLEncryptUtils.MD5String(oldStr);

		return BLEncryptUtils.SHA1(result);
	}
}
