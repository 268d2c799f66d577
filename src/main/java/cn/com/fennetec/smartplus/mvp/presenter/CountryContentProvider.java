/*
 * Loads the country and province list into memory and serves lookups from it. initData reports
 * success at once when countries are already loaded. Otherwise it queues the listener and starts
 * at most one DownLoadCountryFileTask. That task reads a language-named JSON file from the temp
 * folder, and falls back to an HTTP GET whose reply it saves to that file. Back on the main
 * thread, the task parses the text into mCountryList and mCountryProvincesMap, keyed by country
 * code. It then notifies and removes every queued listener. The query and match methods read those
 * shared collections and return empty or null results until loading has filled them.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.data.CountryInfo;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.data.ProvincesInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.fennetec.smartplus.mvp.model.CountryDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryContentProvider implements CountryDataModel {

    /**
     * Lazily created single instance shared by every getInstance caller.
     */
    private static CountryContentProvider mCountryContentProvider;

    /**
     * Overwritten by every getInstance call, so a download uses the context from the most recent
     * call.
     */
    private static Context mContext;

    /**
     * Listeners waiting for the running load. Each one gets a random UUID key, so registering the
     * same listener twice queues it twice and it is called twice.
     */
    private HashMap<String, OnCountryDataDownLoadListener> mListenerMap = new HashMap<>();

    /**
     * Non-null while a download runs, which stops further initData calls from starting a second
     * task. onPostExecute clears it.
     */
    private DownLoadCountryFileTask mDownLoadCountryFileTask;

    private CountryContentProvider() {

    }

    public static CountryContentProvider getInstance(Context context) {
        mContext = context;
        if (mCountryContentProvider == null) {
            mCountryContentProvider = new CountryContentProvider();
        }
        return mCountryContentProvider;
    }


    /**
     * A null listener is ignored and starts nothing. A listener that arrives while a task is
     * running is only queued, and is notified when that task finishes. Once countries exist, every
     * later call is answered at once with 0 and nothing is downloaded again.
     */
    @Override
    public void initData(OnCountryDataDownLoadListener countryDataLoadListener) {
        if (countryDataLoadListener != null) {
            if (!mCountryList.isEmpty()){
                countryDataLoadListener.onDownLoad(0);
            }else {
                mListenerMap.put(UUID.randomUUID().toString(), countryDataLoadListener);
                if (mDownLoadCountryFileTask == null) {
                    mDownLoadCountryFileTask = new DownLoadCountryFileTask(countryDataLoadListener);
                    mDownLoadCountryFileTask.execute();
                }
            }

        }
    }


    @Override
    public List<CountryInfo> queryCountrylist() {
        return mCountryList;
    }


    /**
     * Returns null for an unknown code, and for a country whose JSON had no "children" array.
     */
    @Override
    public List<ProvincesInfo> queryProvinceList(String countryId) {
        return mCountryProvincesMap.get(countryId);
    }

    /**
     * True only for countries that had a "children" array, even an empty one.
     */
    public boolean containProvinceList(String countryId) {
        return mCountryProvincesMap.containsKey(countryId);

    }

    /**
     * Returns null until countries are loaded. Names are compared with equals, so the match is
     * exact and case-sensitive.
     */
    @Override
    public MatchCountryProvinceInfo matchCountryProvinceByName(String country, String provinces) {
        if (!mCountryList.isEmpty()) {
            return findContryInfo(country, provinces);
        }
        return null;

    }

    @Override
    public MatchCountryProvinceInfo matchCountryProvinceByCode(String countryCode, String provincesCode) {
        if (!mCountryList.isEmpty()) {
            return findContryInfoByCode(countryCode, provincesCode);
        }
        return null;
    }

    /**
     * Takes the first country whose code equals countryCode. If provincesCode is null, or the
     * country has no province list, the result holds the country alone. Otherwise the province
     * code must also match. If no province matches, the search moves on to later countries with
     * the same code and ends with null. Example: ("A1", null) returns country A1 alone, while
     * ("A1", "P9") with no such province in A1 returns null.
     */
    private MatchCountryProvinceInfo findContryInfoByCode(String countryCode, String provincesCode) {
        for (int i = 0; i < mCountryList.size(); i++) {
            CountryInfo countryInfo = mCountryList.get(i);
            if (countryInfo.getCode().equals(countryCode)) {
                MatchCountryProvinceInfo matchCountryProvinceInfo;
                List<ProvincesInfo> provinceList = mCountryProvincesMap.get(countryInfo.getCode());
                if (provincesCode == null || provinceList == null) {
                    matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    matchCountryProvinceInfo.setCountryInfo(countryInfo);
                    return matchCountryProvinceInfo;
                }
                for (int j = 0; j < provinceList.size(); j++) {
                    ProvincesInfo provice = provinceList.get(j);
                    if (provice.getCode().equals(provincesCode)) {
                        matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                        matchCountryProvinceInfo.setCountryInfo(countryInfo);
                        matchCountryProvinceInfo.setProvincesInfo(provice);
                        return matchCountryProvinceInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same steps as the code lookup, but matches the country by its name and the province by its
     * name. A null province name gives a country-only result.
     */
    private MatchCountryProvinceInfo findContryInfo(String country, String provinces) {
        for (int i = 0; i < mCountryList.size(); i++) {
            CountryInfo countryInfo = mCountryList.get(i);
            if (countryInfo.getCountry().equals(country)) {
                MatchCountryProvinceInfo matchCountryProvinceInfo;
                List<ProvincesInfo> provinceList = mCountryProvincesMap.get(countryInfo.getCode());
                if (provinces == null || provinceList == null) {
                    matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    matchCountryProvinceInfo.setCountryInfo(countryInfo);
                    return matchCountryProvinceInfo;
                }
                for (int j = 0; j < provinceList.size(); j++) {
                    ProvincesInfo provice = provinceList.get(j);
                    if (provice.getProvince().equals(provinces)) {
                        matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                        matchCountryProvinceInfo.setCountryInfo(countryInfo);
                        matchCountryProvinceInfo.setProvincesInfo(provice);
                        return matchCountryProvinceInfo;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 下载国家数据任务
     */
    private class DownLoadCountryFileTask extends AsyncTask<Void, Void, String> {

        OnCountryDataDownLoadListener countryDataLoadListener;

        DownLoadCountryFileTask(OnCountryDataDownLoadListener countryDataLoadListener) {
            this.countryDataLoadListener = countryDataLoadListener;
        }

        /**
         * Runs off the main thread and returns the raw JSON text, or null. The cache file name is
         * the language lower-cased, with hyphens turned into underscores, plus "_url"; for example
         * "en-US" becomes "en_us_url".
         */
        @Override
        protected String doInBackground(Void... params) {
            UserHeadParam userHeadParam = new UserHeadParam();
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            String countryJsonResult = null;
            String language = BLCommonUtils.getLanguage();
            String fileName = language.toLowerCase().replace("-", "_") + "_url";

            String filePath = BLStorageUtils.TEMP_PATH + File.separator + fileName;
            String fileContent = BLFileUtils.readTextFileContent(filePath);
            if (fileContent != null) {
                try {
                    JSONObject resultJsonOb = new JSONObject(fileContent);
                    // optInt returns 0 when "status" is missing, so a cached file without that key
                    // is also accepted as valid.
                    int status = resultJsonOb.optInt("status");
                    if (status == 0) {
                        countryJsonResult = fileContent;
                        return countryJsonResult;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached when there is no cache file, the file is not valid JSON, or its status is
            // not 0.
            BLHttpGetAccessor httpGetAccessor = new BLHttpGetAccessor(mContext);
            String result = httpGetAccessor.execute(BLApiUrls.AppManager.LOCATION_CONFIG_URL(), userHeadParam, null, String.class);
            if (result != null) {
                // Any non-null reply is written over the cache file before its status is checked.
                // A reply with a bad status is therefore stored, and the next run rejects it and
                // downloads again.
                BLFileUtils.saveStringToFile(result, filePath);
                countryJsonResult = result;
            }
            return countryJsonResult;
        }

        /**
         * Runs on the main thread. It parses first, so listeners see the new data. Each entry is
         * removed before its listener runs, so every queued listener is called once. The code
         * passed is 0 when countries exist after parsing, and 1 otherwise, which also covers a
         * failed download or unparsable text. The task field is cleared last, so a later initData
         * with an empty list can start a new download.
         */
        @Override
        protected void onPostExecute(String countryJsonResult) {
            super.onPostExecute(countryJsonResult);
            if (countryJsonResult != null) {
                resetCountryData(countryJsonResult);
            }
            Iterator<Map.Entry<String, OnCountryDataDownLoadListener>> it = mListenerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, OnCountryDataDownLoadListener> item = it.next();
                it.remove();
                OnCountryDataDownLoadListener value = item.getValue();
                value.onDownLoad(!mCountryList.isEmpty() ? 0 : 1);
            }
            mDownLoadCountryFileTask = null;
        }
    }


    /**
     * Appends to the existing list and map rather than replacing them. A country without a
     * "children" array gets no map entry, while an empty array stores an empty list. A later
     * country with the same code replaces the provinces stored for the earlier one. The opt* calls
     * do not throw, so a JSONException can only come from parsing the text and leaves the data
     * unchanged.
     */
    private synchronized void resetCountryData(String countryJsonResult) {
        if (countryJsonResult != null) {
            try {
                JSONObject resultJsonOb = new JSONObject(countryJsonResult);
                int status = resultJsonOb.optInt("status");
                if (status == 0) {
                    JSONArray jsonArray = resultJsonOb.optJSONArray("data");
                    // A status-0 reply without a "data" array loads nothing.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject countryObject = jsonArray.optJSONObject(i);
                        CountryInfo countInfo = new CountryInfo();
                        countInfo.setCountry(countryObject.optString("country"));
                        countInfo.setCode(countryObject.optString("code"));
                        mCountryList.add(countInfo);

                        //解析"children": [{},{}]
                        JSONArray childrenJsonArray = countryObject.optJSONArray("children");
                        if (childrenJsonArray != null) {
                            List<ProvincesInfo> proList = new ArrayList<>();
                            for (int j = 0; j < childrenJsonArray.length(); j++) {
                                JSONObject childrenJsonObject = childrenJsonArray.optJSONObject(j);

                                ProvincesInfo provincesInfo = new ProvincesInfo();
                                provincesInfo.setCode(childrenJsonObject.optString("code"));
                                provincesInfo.setProvince(childrenJsonObject.optString("province"));
                                proList.add(provincesInfo);
                            }
                            mCountryProvincesMap.put(countInfo.getCode(), proList);
                        }
                    }
                }
            } catch (JSONException e) {

            }

        }
    }

}
