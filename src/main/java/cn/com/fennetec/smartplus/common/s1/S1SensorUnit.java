/*
 * Turns sensor QR codes into request parameters, fetches sensor descriptions from the cloud,
 * caches them as files and turns raw sensor values into display text. splitQrcodeInfo and
 * splitBarcodeInfo turn scans into S1GetSensorParam objects. getParamString flattens these into
 * the request body, which also keys the map of running DowloadSensorInfoTasks, so callers sending
 * the same body share one request. getS1CloudSensorInfo reads the local file first and downloads
 * only on a miss, then saves the first description returned. The other helpers look up a sensor's
 * name, index or state text in lists the caller supplies.
 */
package cn.com.fennetec.smartplus.common.s1;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLAesHttpAccessor;
import cn.com.fennetec.smartplus.http.DataParseUtils;
import cn.com.fennetec.smartplus.http.data.S1BaseHeader;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSubSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1GetSensorInfoResult;
import cn.com.fennetec.smartplus.http.data.S1GetSensorParam;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S1SensorUnit {

    private Gson mGson;

    private Context mContext;

    private BLAesHttpAccessor mBlAesHttpAccessor;

    public S1SensorUnit(Context context) {
        this.mBlAesHttpAccessor = new BLAesHttpAccessor(context);
        this.mGson = new Gson();
        this.mContext = context;
    }

    /**
     * Holds running tasks keyed by request body, from onPreExecute until onPostExecute; results
     * are never kept here.
     */
    private Map<String, DowloadSensorInfoTask> mTaskManager = new HashMap<String, DowloadSensorInfoTask>();

    public void downLoadSingleSensor(List<S1GetSensorParam> list, OnLoadListener onLoadListener) {
        String key = getParamString(list);
        // execute() runs onPreExecute on the calling thread before it returns, so a second call
        // with the same list finds the key and chains its listener.
        if (!mTaskManager.containsKey(key)) {
            new DowloadSensorInfoTask(key, onLoadListener).execute();
        } else {
            mTaskManager.get(key).addListener(onLoadListener);
        }
    }

    /**
     * Blocks until the accessor returns, which is why the task calls the string overload from
     * doInBackground.
     */
    public S1GetSensorInfoResult downloadSensorInfo(List<S1GetSensorParam> list) {
        S1BaseHeader s1BaseHeader = new S1BaseHeader(mContext);

        return mBlAesHttpAccessor.execute(BLCommonUtils.getDistrictUrl("http://%1$s-clouddb.vendor-cloud.example/sensor/getinfo"),
                s1BaseHeader,
                getParamString(list),
                S1GetSensorInfoResult.class);
    }

    public S1GetSensorInfoResult downloadSensorInfo(String sensorParam) {
        S1BaseHeader s1BaseHeader = new S1BaseHeader(mContext);

        return mBlAesHttpAccessor.execute(BLCommonUtils.getDistrictUrl("http://%1$s-clouddb.vendor-cloud.example/sensor/getinfo"),
                s1BaseHeader,
                sensorParam,
                S1GetSensorInfoResult.class);
    }

    /**
     * Uses reflection to write each param's non-null fields as name=value pairs joined by &, and
     * joins the params with #. For example, params with a=1,b=2 and a=3 give a=1&b=2#a=3. An empty
     * list makes the final substring end index -1, which throws, and any exception yields an empty
     * string.
     */
    private String getParamString(List<S1GetSensorParam> list) {
        String resultBuffer = "";
        try {
            resultBuffer = new String();
            for (S1GetSensorParam s1 : list) {

                List<Field> heaFields = DataParseUtils.getFields(s1.getClass(), Object.class);
                for (Field field : heaFields) {
                    field.setAccessible(true);
                    if (field.get(s1) != null) {
                        resultBuffer += field.getName();
                        resultBuffer += "=";
                        resultBuffer += field.get(s1);
                        resultBuffer += "&";
                    }
                }
                resultBuffer = resultBuffer.substring(0, resultBuffer.length() - 1);
                resultBuffer += "#";
            }
            resultBuffer = resultBuffer.substring(0, resultBuffer.length() - 1).toString();
        } catch (Exception e) {
            resultBuffer = "";
        }

        return resultBuffer;
    }

    /**
     * Accepts only codes that are 16 characters long and contain BL after upper-casing. Characters
     * 4-5 and 6-7 are read as hex for the vendor and product IDs, and 8-15 go through hexto10 for
     * the device ID; for example, 0A at 4-5 gives vendor 10. A bad hex digit is logged and returns
     * null, and qr must be non-null because it is upper-cased outside the try.
     */
    public static S1GetSensorParam splitBarcodeInfo(String qr) {
        String s = qr.toUpperCase();
        try {
            if (s.contains("BL") && s.length() == 16) {
                S1GetSensorParam param = new S1GetSensorParam();
                param.setVendorID(Integer.parseInt(s.substring(4, 6), 16));
                param.setProductID(Integer.parseInt(s.substring(6, 8), 16));
                param.setDeviceID(BLCommonUtils.hexto10(s.substring(8, 16)));
                return param;
            }
        } catch (Exception e) {
            Log.e("Vendor Qr Error->", e.getMessage(), e);
        }
        return null;
    }

    public static List<S1GetSensorParam> splitQrcodeInfo(String qrCode) {
        // Splits on '-' and drops any segment that splitBarcodeInfo rejects, so the list can be
        // empty but never holds null.
        String[] qrList = qrCode.split("-");
        List<S1GetSensorParam> list = new ArrayList<S1GetSensorParam>();
        for (int i = 0; i < qrList.length; i++) {
            S1GetSensorParam s1GetSensorParam = splitBarcodeInfo(qrList[i]);
            if (s1GetSensorParam != null) {
                list.add(s1GetSensorParam);
            }
        }
        return list;
    }

    /**
     * Written with fastjson and read back in getS1CloudSensorInfo with Gson; the file name is the
     * three IDs concatenated as text, matching the path built there.
     */
    public void saveSensorInfoToLoaclFile(S1CloudSensorInfo s1CloudSensorInfo) {
        BLFileUtils.saveStringToFile(JSON.toJSONString(s1CloudSensorInfo),
                BLStorageUtils.S1_PATH + File.separator +
                        s1CloudSensorInfo.getVendor_id() + s1CloudSensorInfo.getProduct_id() + s1CloudSensorInfo.getDevice_id()
        );

    }

    public void getS1CloudSensorInfo(final S1SensorInfo s1SensorInfo, OnLoadSensorInfoListener onLoadSensorInfoListener) {
        getS1CloudSensorInfo(s1SensorInfo.getVendor_id(), s1SensorInfo.getProduct_id(), s1SensorInfo.getDevice_id(),
                onLoadSensorInfoListener);
    }

    public void getS1CloudSensorInfo(final long vendorID,
                                     final long productID,
                                     final long deviceID,
                                     final OnLoadSensorInfoListener onLoadSensorInfoListener) {

        // The three IDs are joined as decimal text with no separator; for example, 1, 2 and 300
        // give the name 12300.
        String s1Info = BLFileUtils.getStringByFile(
                BLStorageUtils.S1_PATH + File.separator +
                        vendorID + productID + deviceID);
        // A non-empty file answers synchronously; otherwise the listener is called later, and only
        // if the download succeeds.
        if (!TextUtils.isEmpty(s1Info)) {
            onLoadSensorInfoListener.onLoad(mGson.fromJson(s1Info, S1CloudSensorInfo.class));
        } else {
            List<S1GetSensorParam> list = new ArrayList<S1GetSensorParam>();
            S1GetSensorParam s1GetSensorParam = new S1GetSensorParam();
            s1GetSensorParam.setDeviceID(deviceID);
            s1GetSensorParam.setProductID(productID);
            s1GetSensorParam.setVendorID(vendorID);
            list.add(s1GetSensorParam);
            downLoadSingleSensor(list, new OnLoadListener() {

                @Override
                public void onLoad(S1GetSensorInfoResult s1) {
                    // Only code 200 with a non-null list counts. On any other outcome, or an
                    // exception such as an empty list, nothing is saved and
                    // onLoadSensorInfoListener is never called.
                    if (s1 != null && s1.getCode() == 200) {
                        if (s1.getList() != null) {
                            try {

                                // Only the first entry is used; a single param was sent.
                                S1CloudSensorInfo s1CloudSensorInfo = s1.getList().get(0);

                                saveSensorInfoToLoaclFile(s1CloudSensorInfo);

                                onLoadSensorInfoListener.onLoad(s1CloudSensorInfo);
                            } catch (Exception e) {
                                Log.e("download sensor err", e.getMessage(), e);
                            }
                        }
                    }
                }

            });
        }
    }

    class DowloadSensorInfoTask extends AsyncTask<Void, Void, S1GetSensorInfoResult> {

        private OnLoadListener onLoadListener;

        private String key;

        public DowloadSensorInfoTask(String key, OnLoadListener onLoadListener) {
            this.key = key;
            this.onLoadListener = onLoadListener;
        }

        /**
         * Wraps the current listener so that both run, earlier ones first; with three callers the
         * chain calls them in the order they asked.
         */
        private void addListener(final OnLoadListener next) {
            final OnLoadListener prev = onLoadListener;
            onLoadListener = new OnLoadListener() {
                @Override
                public void onLoad(S1GetSensorInfoResult s1) {
                    prev.onLoad(s1);
                    next.onLoad(s1);
                }
            };
        }

        @Override
        protected void onPreExecute() {
            mTaskManager.put(key, this);
        }

        @Override
        protected S1GetSensorInfoResult doInBackground(Void... params) {
            return downloadSensorInfo(key);
        }

        @Override
        protected void onPostExecute(S1GetSensorInfoResult result) {
            super.onPostExecute(result);
            // Removed before notifying, so a listener that asks again starts a new download; the
            // result is passed on even when it is null.
            mTaskManager.remove(key);
            onLoadListener.onLoad(result);
        }

    }

    public interface OnLoadListener {
        public void onLoad(S1GetSensorInfoResult s1);
    }

    public interface OnLoadSensorInfoListener {
        public void onLoad(S1CloudSensorInfo s1CloudSensorInfo);
    }

    /**
     * Scans every sub-sensor whose master field parses to 1. A cont type returns the value plus
     * its unit (25 and unit C give 25C); otherwise it returns the name of the data entry whose
     * value parses to updata_value. A master with no match lets the scan go on, and no match or
     * any parse or null error returns null.
     */
    public String getMasterSensorState(List<S1CloudSubSensorInfo> subSensorInfos, int updata_value) {
        try {
            for (S1CloudSubSensorInfo subSensorInfo : subSensorInfos) {
                if (Integer.parseInt(subSensorInfo.getMaster()) == 1) {
                    if (subSensorInfo.getType().equals("cont")) {
                        return updata_value + subSensorInfo.getUnit();
                    } else if (subSensorInfo.getData() != null) {
                        for (S1CloudSubSensorInfo.DataInfo datainfo : subSensorInfo.getData()) {
                            if (Integer.parseInt(datainfo.getValue()) == updata_value) {
                                return datainfo.getName();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /***
     * 获取当前设备的信息
     *
     * @param subSensorInfos
     * @param updata_value   设备数据
     * @param data_index     返回的索引
     * @param index
     * @return
     */
    public String getSensorState(List<S1CloudSubSensorInfo> subSensorInfos, int updata_value, int data_index, long index) {
        try {
            // Maps the caller's index into this list; with index 2 and data_index 5 this gives 5 -
            // (2 - 1) * 4 = 1, the second sub-sensor. An index outside the list throws and is
            // caught, so the method returns null.
            data_index = (int) (data_index - (index - 1) * 4);
            S1CloudSubSensorInfo subSensorInfo = subSensorInfos.get(data_index);
            if (subSensorInfo.getType().equals("cont")) {
                return updata_value + subSensorInfo.getUnit();
            } else if (subSensorInfo.getData() != null) {
                for (S1CloudSubSensorInfo.DataInfo datainfo : subSensorInfo.getData()) {
                    if (Integer.parseInt(datainfo.getValue()) == updata_value) {
                        return datainfo.getName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on device id only and takes the first hit; its name bytes are decoded as UTF-8 and
     * trimmed, and an empty string means no match.
     */
    public String getSensroName(S1SensorInfo s1SensorInfo, ArrayList<S1SensorInfo> mS1SensorInfoList) {
        String name = "";
        for (S1SensorInfo item : mS1SensorInfoList) {
            if (item.getDevice_id() == s1SensorInfo.getDevice_id()) {
                try {
                    name = new String(item.getName(), "utf-8").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return name;
    }

    /**
     * Returns the index of the first entry with the same device id, or 0 when none matches.
     */
    public long getSensorIndex(S1SensorInfo s1SensorInfo, ArrayList<S1SensorInfo> mS1SensorInfoList) {
        long index = 0;
        for (S1SensorInfo item : mS1SensorInfoList) {
            if (item.getDevice_id() == s1SensorInfo.getDevice_id()) {
                index = item.getIndex();
                break;
            }
        }
        return index;
    }

}
