/*
 * Caches set-top-box brand names per city, each with an upper-cased pinyin key used for alphabetic
 * lookup. createBrandAcList turns provider records from the network layer into brand rows inside
 * one transaction. The two queries then split a city's brands into those whose key starts with a
 * given prefix and those whose key starts with a digit.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLStbBrandInfo;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.view.SearchEngine;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class BLStbBrandInfoDao extends BaseDaoImpl<BLStbBrandInfo, Integer> {
    public BLStbBrandInfoDao(DatabaseHelper dbHelper) throws SQLException {
        super(dbHelper.getConnectionSource(), BLStbBrandInfo.class);
    }

    public BLStbBrandInfoDao(ConnectionSource connectionSource, Class<BLStbBrandInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Matches the city's brands whose pinyin begins with key, using SQL LIKE with key plus "%".
     * For key "B", a stored "BX" matches while "AB" does not. Any % or _ inside key also acts as a
     * wildcard.
     */
    public List<BLStbBrandInfo> queryBrandStbNorList(String key,long cityId) throws SQLException {
        QueryBuilder<BLStbBrandInfo, Integer> builder = queryBuilder();
        Where<BLStbBrandInfo, Integer> where = builder.where();
        where.eq("cityId",cityId);
        where.and();
        where.like("pinyin",key+"%");
        return query(builder.prepare());
    }

    public List<BLStbBrandInfo> queryBrandStbOtherList(long cityId) throws SQLException {
        QueryBuilder<BLStbBrandInfo, Integer> builder = queryBuilder();
        // Ten LIKE clauses, one for each leading digit 0 to 9, are chained with or(). The chain is
        // then joined to the cityId match with and() to pick the brands whose pinyin key starts
        // with a digit.
        Where<BLStbBrandInfo, Integer> where = builder.where();
        where.like("pinyin","0%");
        where.or();
        where.like("pinyin","1%");
        where.or();
        where.like("pinyin","2%");
        where.or();
        where.like("pinyin","3%");
        where.or();
        where.like("pinyin","4%");
        where.or();
        where.like("pinyin","5%");
        where.or();
        where.like("pinyin","6%");
        where.or();
        where.like("pinyin","7%");
        where.or();
        where.like("pinyin","8%");
        where.or();
        where.like("pinyin","9%");
        where.and();
        where.eq("cityId",cityId);
        return query(builder.prepare());
    }

    public void createBrandAcList(final List<RmStbProviderInfo> list, final long cityId) throws SQLException{
        // An empty list returns at once, without building a SearchEngine or opening a transaction.
        if(!list.isEmpty()) {
            final SearchEngine searchEngine=new SearchEngine();
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(RmStbProviderInfo brInfo : list)
                    {
                        // One SearchEngine instance is reused for every provider in the loop.
                        SearchEngine.SearchIndex searchIndex= searchEngine.pinyin(brInfo.getProvider());
                        String pinyin = searchIndex.getPinyin();
                        BLStbBrandInfo stbBrandInfo = new BLStbBrandInfo();
                        stbBrandInfo.setName(brInfo.getProvider());
                        stbBrandInfo.setBrandid(brInfo.getProviderid());
                        stbBrandInfo.setCityId(cityId);
                        // When no pinyin comes back, the upper-cased provider name becomes the
                        // key, so the prefix queries can still find the brand.
                        stbBrandInfo.setPinyin(pinyin != null ? pinyin.toUpperCase() : brInfo.getProvider().toUpperCase());
                        // Every brand is written in the same transaction, so a failure on any
                        // provider discards the whole list.
                        createOrUpdate(stbBrandInfo);
                    }
                    return null;
                }
            });
        }
    }
}
