/*
 * Stores and searches remote-control brand rows and set-top-box channel rows in one ORMLite table,
 * and tells them apart by the type column: channels use STB_CHANNEL (0), and brands use a
 * caller-supplied type such as BRAND_TV. The two create methods first delete the matching rows and
 * then insert the new list inside one transaction. They stamp each row with its type, its scope
 * (city and provider for channels, the current language for brands) and an upper-cased pinyin key.
 * The query methods read back those same scopes, split by famousstatus into hot (1) and normal (0)
 * lists, and search by pinyin prefix.
 */
package cn.com.fennetec.smartplus.db.dao;

import android.text.TextUtils;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.view.SearchEngine;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLRmBrandInfoDao extends BaseDaoImpl<BLRmBrandInfo, Long> {
	// 电视
	public static final int BRAND_TV = 1;
	// 机顶盒
	public static final int BRAND_STB = 2;
	// 空调
	public static final int BRAND_AC = 3;
	// 机顶盒频道
	public static final int STB_CHANNEL = 0;

	public BLRmBrandInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), BLRmBrandInfo.class);
	}

	public BLRmBrandInfoDao(ConnectionSource connectionSource, Class<BLRmBrandInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Returns normal (famousstatus 0) channels of one city and provider whose pinyin starts with
	 * key. The key is used as a raw LIKE prefix, so an empty key gives the pattern "%" and matches
	 * every such channel.
	 */
	public List<BLRmBrandInfo> queryChannelNorList(String key, long cityid, long providerid, String providertype)
			throws SQLException {

		QueryBuilder<BLRmBrandInfo, Long> brandQueryBuilder = this.queryBuilder();

		Where<BLRmBrandInfo, Long> where = brandQueryBuilder.where();

		where.eq("type", 0);
		where.and();
		where.eq("famousstatus", 0);
		where.and();
		where.eq("cityid", cityid);
		where.and();
		where.eq("providerid", providerid);
		where.and();
		where.like("pinyin", key + "%");
		// query for all of the data objects in the database
		List<BLRmBrandInfo> brandList = this.query(brandQueryBuilder.prepare());

		return brandList;
	}

	public List<BLRmBrandInfo> queryChannelHotList(long cityid, long providerid, String providertype)
			throws SQLException {

		QueryBuilder<BLRmBrandInfo, Long> brandQueryBuilder = this.queryBuilder();

		Where<BLRmBrandInfo, Long> where = brandQueryBuilder.where();
		// An empty or null providertype matches rows whose column is NULL or an empty string.
		// ORMLite's no-argument or() and and() join the previous clause to the next one, so this
		// OR pair is grouped as one clause before the ANDs below are added.
		if (TextUtils.isEmpty(providertype)) {

			where.isNull("providertype");
			where.or();
			where.eq("providertype", "");
		} else {
			where.eq("providertype", providertype);
		}

		where.and();
		where.eq("type", 0);
		where.and();
		where.eq("famousstatus", 1);
		where.and();
		where.eq("cityid", cityid);
		where.and();
		where.eq("providerid", providerid);
		// query for all of the data objects in the database
		List<BLRmBrandInfo> brandList = this.query(brandQueryBuilder.prepare());

		return brandList;
	}
	
	/**
	 * Normal brands of one type whose pinyin starts with key, limited to the language
	 * BLCommonUtils.getLanguage() returns now; createBrandList stores the same value on each row
	 * it saves.
	 */
	public List<BLRmBrandInfo> queryBrandNorList(String key, int type) throws SQLException {

		QueryBuilder<BLRmBrandInfo, Long> brandQueryBuilder = this.queryBuilder();

		Where<BLRmBrandInfo, Long> where = brandQueryBuilder.where();

		where.eq("type", type);
		where.and();
		where.eq("famousstatus", 0);
		where.and();
		where.like("pinyin", key + "%");
		where.and();
		where.eq("language", BLCommonUtils.getLanguage());
		// query for all of the data objects in the database
		List<BLRmBrandInfo> brandList = this.query(brandQueryBuilder.prepare());

		return brandList;
	}
	
	public List<BLRmBrandInfo> queryBrandOtherList(int type) throws SQLException {

		QueryBuilder<BLRmBrandInfo, Long> brandQueryBuilder = this.queryBuilder();

		// Ten prefix tests build (pinyin LIKE '0%' OR ... OR '9%'), which the later and() calls
		// treat as one group. For example, a normal brand of this type and language whose pinyin
		// is "360ABC" is returned, and "ABC" is not.
		Where<BLRmBrandInfo, Long> where = brandQueryBuilder.where();
		where.like("pinyin", "0%");
		where.or();
		where.like("pinyin", "1%");
		where.or();
		where.like("pinyin", "2%");
		where.or();
		where.like("pinyin", "3%");
		where.or();
		where.like("pinyin", "4%");
		where.or();
		where.like("pinyin", "5%");
		where.or();
		where.like("pinyin", "6%");
		where.or();
		where.like("pinyin", "7%");
		where.or();
		where.like("pinyin", "8%");
		where.or();
		where.like("pinyin", "9%");
		
		where.and();
		where.eq("type", type);
		where.and();
		where.eq("famousstatus", 0);
		where.and();
		where.eq("language", BLCommonUtils.getLanguage());
		// query for all of the data objects in the database
		List<BLRmBrandInfo> brandList = this.query(brandQueryBuilder.prepare());

		return brandList;
	}
	
	public List<BLRmBrandInfo> queryBrandHotList(int type) throws SQLException {

		QueryBuilder<BLRmBrandInfo, Long> brandQueryBuilder = this.queryBuilder();

		Where<BLRmBrandInfo, Long> where = brandQueryBuilder.where();

		where.eq("type", type);
		where.and();
		where.eq("famousstatus", 1);
		where.and();
		where.eq("language", BLCommonUtils.getLanguage());
		// query for all of the data objects in the database
		List<BLRmBrandInfo> brandList = this.query(brandQueryBuilder.prepare());

		return brandList;
	}

	/**
	 * Deletes only this type in the current language, so rows of the same type saved under another
	 * language stay. Returns the number of rows removed.
	 */
	public int deleteBrandList(int type) throws SQLException {

		DeleteBuilder<BLRmBrandInfo, Long> deleteBuilder = this.deleteBuilder();

		Where<BLRmBrandInfo, Long> where = deleteBuilder.where();
		where.eq("type", type);
		where.and();
		where.eq("language", BLCommonUtils.getLanguage());
		return this.delete(deleteBuilder.prepare());
	}
	/**
	 * Matches on type alone, so every channel row is removed across all cities, providers and
	 * provider types.
	 */
	public int deleteChannelList() throws SQLException {

		DeleteBuilder<BLRmBrandInfo, Long> deleteBuilder = this.deleteBuilder();

		Where<BLRmBrandInfo, Long> where = deleteBuilder.where();
		where.eq("type", STB_CHANNEL);

		return this.delete(deleteBuilder.prepare());
	}

	public void createChannelList(final List<BLRmBrandInfo> list, final long cityid, final long providerid,
			final String providertype) throws SQLException {
		// 事务性插入频道列表
		if (!list.isEmpty()) {
			final SearchEngine searchEngine = new SearchEngine();
			// The delete and all inserts share one transaction: if any insert throws, the delete
			// is rolled back too and the previous channel list remains.
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					deleteChannelList();
					for (BLRmBrandInfo brInfo : list) {
						SearchEngine.SearchIndex searchIndex = searchEngine.pinyin(brInfo.getName());
						String pinyin = searchIndex.getPinyin();

						// Changes the caller's objects in place, giving each one the type, city,
						// provider and provider type that the channel queries filter on.
						brInfo.setType(STB_CHANNEL);
						brInfo.setProviderid(providerid);
						brInfo.setCityid(cityid);
						brInfo.setProvidertype(providertype);
						// When SearchEngine yields no pinyin, the upper-cased name is stored
						// instead, so the row still has a prefix key to search on.
						brInfo.setPinyin(pinyin != null ? pinyin.toUpperCase() : brInfo.getName().toUpperCase());
						BLRmBrandInfoDao.this.createOrUpdate(brInfo);

					}
					return null;
				}
			});
		}
	}
	public void createBrandList(final List<BLRmBrandInfo> list, final int type) throws SQLException {
		// 事务性插入品牌列表
		if (!list.isEmpty()) {
			final SearchEngine searchEngine = new SearchEngine();
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Clears only this type in the current language, inside the transaction, so a
					// failing insert restores the old brand list.
					deleteBrandList(type);
					for (BLRmBrandInfo brInfo : list) {
						SearchEngine.SearchIndex searchIndex = searchEngine.pinyin(brInfo.getName());
						String pinyin = searchIndex.getPinyin();

						brInfo.setType(type);
						brInfo.setLanguage(BLCommonUtils.getLanguage());
						brInfo.setPinyin(pinyin != null ? pinyin.toUpperCase() : brInfo.getName().toUpperCase());
						BLRmBrandInfoDao.this.createOrUpdate(brInfo);

					}
					return null;
				}
			});
		}
	}

}
