/*
 * Declares how countries and their provinces are loaded, listed and turned into
 * MatchCountryProvinceInfo selections, by name or by code.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.fennetec.smartplus.mvp.data.CountryInfo;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.data.ProvincesInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The country and province data of the location list. The loaded countries and the province lists (keyed by
 * country code) are kept once for the whole process.
 */
public interface CountryDataModel {

    /**
     * Interface fields are implicitly public static final, so every implementation and caller
     * shares this one mutable list.
     */
    List<CountryInfo> mCountryList = new ArrayList<>();

    /**
     * This is likewise a single shared mutable map. HashMap does no locking, and get returns null
     * for a code that has no entry.
     */
    HashMap<String, List<ProvincesInfo>> mCountryProvincesMap = new HashMap<>();

    /**
     * Loads the data if it is not loaded yet; the listener gets 0 when the data is there, 1 when it failed.
     */
    void initData(OnCountryDataDownLoadListener countryDataLoadListener);

    List<CountryInfo> queryCountrylist();

    List<ProvincesInfo> queryProvinceList(String countryId);

    MatchCountryProvinceInfo matchCountryProvinceByName(String country, String provinces);

    MatchCountryProvinceInfo matchCountryProvinceByCode(String countryCode, String provincesCode);
}
