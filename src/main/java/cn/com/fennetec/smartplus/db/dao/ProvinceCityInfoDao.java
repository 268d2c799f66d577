/*
 * Stores provinces and cities in one table, telling them apart by a type column of 0 or 1 and
 * linking cities to a parent through pId. The two create methods take lists from the HTTP layer
 * and compute an upper-cased pinyin string for each name with a SearchEngine. They pass each row
 * to createOrUpdate inside a single transaction. The query methods then filter by type, by parent
 * id and by a pinyin prefix, so a city search only finds rows whose pId equals the value given to
 * createCityList.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.ProvinceCityInfo;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.view.SearchEngine;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ProvinceCityInfoDao extends BaseDaoImpl<ProvinceCityInfo, Long> {

	/**
	 * Values written to the type column. Every query here filters on one of them, so province
	 * results never contain city rows and city results never contain province rows.
	 */
	private static final int PROVINCE = 0;
	private static final int CITY = 1;

	public ProvinceCityInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), ProvinceCityInfo.class);
	}

	public ProvinceCityInfoDao(ConnectionSource connectionSource,
			Class<ProvinceCityInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Matches on a pinyin prefix: key "BJ" becomes LIKE 'BJ%'. An empty key returns every
	 * province, and a null key becomes the pattern 'null%'. Stored pinyin is upper-cased, so a
	 * lower-case key finds rows only if the database's LIKE ignores case.
	 */
	public List<ProvinceCityInfo> queryProvinceList(String key)
			throws SQLException {

		QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
		Where<ProvinceCityInfo, Long> where = queryBuilder.where();
		where.eq("type", PROVINCE);
		where.and();
		where.like("pinyin", key + "%");
		return query(queryBuilder.prepare());
	}

	public List<ProvinceCityInfo> queryProvinceAllList() throws SQLException {
		QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
		Where<ProvinceCityInfo, Long> where = queryBuilder.where();
		where.eq("type", PROVINCE);
		return query(queryBuilder.prepare());
	}

	/**
	 * Returns every city whose pId equals the given value, with no pinyin filter and no ordering.
	 */
	public List<ProvinceCityInfo> queryAllCityList(long pId)
			throws SQLException {

		QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
		Where<ProvinceCityInfo, Long> where = queryBuilder.where();
		where.eq("type", CITY);
		where.and();
		where.eq("pId", pId);
		return query(queryBuilder.prepare());
	}

	/**
	 * Uses the same filters as queryAllCityList and adds the pinyin prefix test; all three
	 * conditions are ANDed. For example, key "S" with pId 5 returns cities of parent 5 whose
	 * upper-cased pinyin starts with S.
	 */
	public List<ProvinceCityInfo> queryCityList(String key, long pId)
			throws SQLException {
		QueryBuilder<ProvinceCityInfo, Long> queryBuilder = queryBuilder();
		Where<ProvinceCityInfo, Long> where = queryBuilder.where();
		where.eq("type", CITY);
		where.and();
		where.eq("pId", pId);
		where.and();
		where.like("pinyin", key + "%");
		return query(queryBuilder.prepare());
	}

	/**
	 * Returns without opening a transaction for a null or empty list. Otherwise every row goes
	 * through createOrUpdate inside one transaction, so an exception from any item rolls back the
	 * whole batch and reaches the caller as SQLException.
	 */
	public void createProvinceList(final List<ProvinceInfo> list)
			throws SQLException {

		if (list == null || list.isEmpty()) {
			return;
		}
		final SearchEngine searchEngine = new SearchEngine();
		TransactionManager.callInTransaction(this.connectionSource,
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						ProvinceCityInfo info;
						for (ProvinceInfo brInfo : list) {
							SearchEngine.SearchIndex searchIndex = searchEngine.pinyin(brInfo.getProvince());
							String pinyin = searchIndex.getPinyin();
							info = new ProvinceCityInfo();
							info.setMyId(brInfo.getProvinceid());
							info.setType(PROVINCE);
							info.setName(brInfo.getProvince());
							// Falls back to the upper-cased raw name when SearchEngine gives no
							// pinyin. This keeps the prefix queries working on names it cannot
							// convert.
							info.setPinyin(pinyin != null?pinyin.toUpperCase(): brInfo.getProvince()
									.toUpperCase());

							createOrUpdate(info);
						}
						return null;
					}
				});
	}

	public void createCityList(final List<CityInfo> list, final long pId)
			throws SQLException {
		// An empty list does nothing. A null list throws NullPointerException here, before any
		// transaction starts.
		if (!list.isEmpty()) {

			final SearchEngine searchEngine = new SearchEngine();
			TransactionManager.callInTransaction(this.connectionSource,
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							ProvinceCityInfo info;
							for (CityInfo cityInfo : list) {
								SearchEngine.SearchIndex searchIndex = searchEngine
										.pinyin(cityInfo.getCity());
								String pinyin = searchIndex
										.getPinyin();

								info = new ProvinceCityInfo();
								info.setMyId(cityInfo.getCityid());
								info.setType(CITY);
								info.setName(cityInfo.getCity());
								// Stamps every city in the batch with the same parent id, which
								// queryAllCityList and queryCityList later filter on.
								info.setpId(pId);
								info.setPinyin(pinyin != null?pinyin.toUpperCase()
										: cityInfo.getCity()
												.toUpperCase());

								createOrUpdate(info);
							}
							return null;
						}
					});
		}
	}
}
