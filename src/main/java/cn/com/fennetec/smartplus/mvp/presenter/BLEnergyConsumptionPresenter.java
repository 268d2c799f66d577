/*
 * Gathers power and electricity-usage figures for a list of devices, reading them either straight
 * from each device through BLLet.Controller.dnaControl or from a cloud statistics service over
 * HTTP. Each public query splits the devices by whether the first suid of their profile lists
 * "crtpower"; the ...ByDev methods handle that group and the ...ByCloud methods handle the rest,
 * and the two result lists are joined with device-path entries first. Cloud readings come back
 * keyed by their occurtime text: clearUpData fills missing low-window boundary readings by linear
 * interpolation, then paserCloudElecData turns the boundary values of each day into low and peak
 * amounts. The low window set by setLowTime is shared state that every cloud week, month and year
 * query reads. Every call returns its result directly, so a query blocks its caller until all
 * devices have been asked.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPwrInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.DevElecInfo;
import cn.com.fennetec.smartplus.http.data.DevRealTimePowerInfo;
import cn.com.fennetec.smartplus.http.data.QueryDevPowerResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.BLEnergyConsumptionModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the low-window strings, nothing here is stored between queries; each query builds its
 * own lists and arrays.
 */
public class BLEnergyConsumptionPresenter implements BLEnergyConsumptionModel {
    private Context mContext;
    /**
     * The cast throws ClassCastException if the application object is not an EControlApplication;
     * the field is used only for the mBLDeviceManager cache lookups on the cloud path.
     */
    private EControlApplication mApplication;
    /**
     * Times sent to the cloud and occurtime keys read back must match this pattern as text,
     * because day boundaries are found by string lookups in a HashMap, not by parsing.
     */
    private final String DATA_FROMAT = "yyyy-MM-dd_HH:mm:ss";
    /**
     * Start and end are HH:mm:ss times of day; a start later than the end, as in these defaults,
     * means the window runs across midnight.
     */
    private String mLowStartTime = "22:00:00";
    private String mLowEndTime = "08:00:00";
    /**
     * Sent as the single entry of the request's "params" array and then used by parseValue as the
     * JSON key of each reading.
     */
    private final String PARAM_POWER = "power";
    private final String PARAM_ELEC = "elec";

    public BLEnergyConsumptionPresenter(Context context) {
        mContext = context;
        mApplication = (EControlApplication) mContext.getApplicationContext();
    }

    /**
     * Expects hours and minutes only, since ":00" is appended; for example "23:30" becomes
     * "23:30:00", and the result is spliced straight into lookup keys.
     */
    @Override
    public void setLowTime(String lowStartTime, String lowEndTime) {
        mLowStartTime = String.format("%s:00", lowStartTime);
        mLowEndTime = String.format("%s:00", lowEndTime);
    }

    /**
     * Asks each device in turn; a device whose reading is null is left out, so the map can hold
     * fewer entries than devList, and a repeated did keeps the last value.
     */
    @Override
    public HashMap<String, Float> queryCurPwr(List<BLDeviceInfo> devList) {
        HashMap<String, Float> powerMap = new HashMap<>();
        for (BLDeviceInfo deviceInfo : devList) {
            Float power = queryCurPwr(deviceInfo);
            if (power != null) {
                powerMap.put(deviceInfo.getDid(), power);
            }
        }
        return powerMap;
    }

    @Override
    public Float queryCurPwr(BLDeviceInfo deviceInfo) {
        String did = deviceInfo.getDid();
        // When no profile is found for the pid, the device is never contacted and null is
        // returned.
        BLDevProfileInfo result = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        Float powers = null;
        if (result != null) {
            String itf = null;
            // Only the first suid is checked; "crtpower" is preferred and "power" is the fallback
            // interface name.
            if (((BLDevSuidInfo) result.getSuids().get(0)).getIntfsList().contains("crtpower")) {
                itf = "crtpower";
            } else {
                itf = "power";
            }
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus(itf);
            BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);
            if (response != null && response.succeed()) {
                Object pwrObject = BLDevCtrDataUtils.checkOutItfValue(response.getData(), itf);
                if (pwrObject != null) {
                    // The cast to int throws ClassCastException unless the parsed value is an
                    // Integer. Worked example: a raw 12345 becomes 12.345, Math.round(1234.5)
                    // gives 1235, and 12.35 is returned.
                    powers = ((float) (int) pwrObject) / 1000f;
                    return (float) (Math.round(powers * 100) / 100.0);
                }
            }
        }
        // Reached only when nothing was read, so powers is still null here.
        return powers;
    }

    @Override
    public List<DevRealTimePowerInfo> queryToday(List<BLDeviceInfo> devList) {
        // Index 0 holds the dids answered by the devices themselves and index 1 the dids sent to
        // the cloud.
        ArrayList<String>[] pidArray = spiltPidDevAndCloud(devList);
        List<DevRealTimePowerInfo> sp2PowerList = queryTodayByDev(pidArray[0]);
        List<DevRealTimePowerInfo> ortherPowerList = queryToDayByCloud(pidArray[1]);
        List<DevRealTimePowerInfo> result = new ArrayList<>();
        result.addAll(sp2PowerList);
        result.addAll(ortherPowerList);
        return result;
    }

    /**
     * week is passed unchanged to both paths; the cloud path hands week - 1 to the BLDateUtils
     * week helpers, within the current year.
     */
    @Override
    public List<DevElecInfo> queryWeek(List<BLDeviceInfo> devList, int week) {
        List<DevElecInfo> result = new ArrayList<>();
        ArrayList<String>[] pidArray = spiltPidDevAndCloud(devList);
        result.addAll(queryWeekByDev(pidArray[0], week));
        result.addAll(queryWeekByCloud(pidArray[1], week));
        return result;
    }

    /**
     * month is 1-based: the cloud path subtracts one before setting Calendar.MONTH.
     */
    @Override
    public List<DevElecInfo> queryMonth(List<BLDeviceInfo> devList, int year, int month) {
        List<DevElecInfo> result = new ArrayList<>();
        ArrayList<String>[] pidArray = spiltPidDevAndCloud(devList);
        result.addAll(queryMonthByDev(pidArray[0], year, month));
        result.addAll(queryMonthByCloud(pidArray[1], year, month));
        return result;
    }

    @Override
    public List<DevElecInfo> queryYear(List<BLDeviceInfo> devList, int year) {
        List<DevElecInfo> result = new ArrayList<>();
        ArrayList<String>[] pidArray = spiltPidDevAndCloud(devList);
        result.addAll(queryYearByDev(pidArray[0], year));
        result.addAll(queryYearByCloud(pidArray[1], year));
        return result;
    }

    // Devices supporting "crtpower" are queried directly, all others through the cloud
    private ArrayList<String>[] spiltPidDevAndCloud(List<BLDeviceInfo> devList) {
        ArrayList<String> sp2DidList = new ArrayList<>();
        ArrayList<String> ortherDidList = new ArrayList<>();
        for (BLDeviceInfo deviceInfo : devList) {
            // A device with no profile goes to the cloud list; a profile whose suid list is empty
            // makes get(0) throw.
            BLDevProfileInfo result = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());

            if (result != null && ((BLDevSuidInfo) result.getSuids().get(0)).getIntfsList().contains("crtpower")) {
                sp2DidList.add(deviceInfo.getDid());
            } else {
                ortherDidList.add(deviceInfo.getDid());
            }

        }
        // Raw generic array creation, so the compiler gives an unchecked warning; callers depend
        // on the order device list first, cloud list second.
        ArrayList<String>[] pidArray = new ArrayList[]{sp2DidList, ortherDidList};
        return pidArray;
    }


    /**
     * Devices that do not answer, or whose reply does not succeed, are skipped, so the list can be
     * shorter than didList.
     */
    private List<DevRealTimePowerInfo> queryTodayByDev(List<String> didList) {
        List<DevRealTimePowerInfo> powerInfoList = new ArrayList<>();
        for (String did : didList) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("daypower");
            BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);
            if (response != null && response.succeed()) {
                float[] todayDay = new float[48];
                // dayPwrParse must give at least 48 × 6 = 288 values, or the arraycopy below
                // throws ArrayIndexOutOfBoundsException.
                int[] list = BLDevCtrDataUtils.dayPwrParse(response.getData());
                for (int index = 0; index < 48; index++) {
                    int[] copyArray = new int[6];
                    // Slot index takes the six values starting at index * 6, so slot 1 reads
                    // values 6 to 11.
                    System.arraycopy(list, index * 6, copyArray, 0, copyArray.length);
                    float value = 0f;
                    for (int i = 0; i < copyArray.length; i++) {
                        value += ((float) copyArray[i]) / 1000f;
                    }
                    // Each slot is the mean of its six values divided by 1000 and rounded to three
                    // decimals; for example 100, 200, 300, 400, 500, 600 sum to 2.1 after scaling,
                    // and 2.1 / 6 gives 0.35.
                    todayDay[index] = (float) (Math.round(value / 6f * 1000) / 1000.0);
                }
                DevRealTimePowerInfo realTimePowerInfo = new DevRealTimePowerInfo();
                realTimePowerInfo.setDid(did);
                realTimePowerInfo.setPowers(todayDay);
                powerInfoList.add(realTimePowerInfo);
            }
        }
        return powerInfoList;
    }

    /**
     * The result has 48 slots of 30 minutes covering the 24 hours that end at the device's current
     * time, not a calendar day.
     */
    private List<DevRealTimePowerInfo> queryToDayByCloud(List<String> didList) {
        List<DevRealTimePowerInfo> realTimePowerInfoList = new ArrayList<>();
        String startTime;
        String endTime;
        // An empty list returns an empty result without looking up any time difference.
        if (!didList.isEmpty()) {
            // The time difference of the first did is applied to every device in the list.
            long diffTime = BLDevServerTimerPresenter.getDevTimeDiff(didList.get(0));
            long endMills = System.currentTimeMillis() + diffTime;
            long startMills = endMills - 24 * 3600 * 1000;
            startTime = BLDateUtils.getStringByFormat(startMills, DATA_FROMAT);
            endTime = BLDateUtils.getStringByFormat(endMills, DATA_FROMAT);
            BLLog.i("BLEnergy startTime", startTime);
            BLLog.i("BLEnergy endTime", endTime);

            for (String did : didList) {
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
                if (deviceInfo != null) {
                    // No time list is passed, so the request carries an empty timefilter and asks
                    // for every reading in the window.
                    QueryDevPowerResult result = queryDevPowerByCloud("https://%srtasquery.ibroadlink.com/dataservice/v1/device/status", PARAM_POWER, deviceInfo
                            , startTime, endTime, null, QueryDevPowerResult.class);
                    // Only status 0 counts as success; any other status or a null result adds
                    // nothing for this device.
                    if (result != null && result.getStatus() == 0) {
                        List<QueryDevPowerResult.DevPowrInfo> powrInfoList = result.getTable();
                        if (powrInfoList != null) {
                            // One DevRealTimePowerInfo is added per table row, so a single did can
                            // appear more than once.
                            for (QueryDevPowerResult.DevPowrInfo powrInfo : powrInfoList) {
                                DevRealTimePowerInfo realTimePowerInfo = new DevRealTimePowerInfo();
                                float[] todayDay = new float[48];
                                int[] slotCounts = new int[48];
                                HashMap<String, Float> valueMap = parseValue(powrInfo.getValues(), PARAM_POWER);
                                Iterator<Map.Entry<String, Float>> entrySet = valueMap.entrySet().iterator();
                                while (entrySet.hasNext()) {
                                    Map.Entry<String, Float> entry = entrySet.next();
                                    String time = entry.getKey();
                                    float value = entry.getValue();
                                    // Slot index is the whole number of 30-minute steps since
                                    // startMills; a reading 95 minutes after the start gives 95 /
                                    // 30 = 3, slot 3.
                                    int index = (int) ((BLDateUtils.dateToMillis(DATA_FROMAT, time) - startMills) / (30 * 60 * 1000));
                                    // Readings 24 hours or more after the start are dropped, and
                                    // slots with no reading stay 0.
                                    if (index < 48) {
                                        // Each slot holds the mean of all readings that fall in it,
                                        // with every reading weighted equally.
                                        todayDay[index] = (todayDay[index] * slotCounts[index] + value) / (slotCounts[index] + 1);
                                        // The count must be bumped after the mean update, which
                                        // divides by the old count plus one; a slot at 2.0 from
                                        // one reading plus a new 4.0 becomes (2.0 × 1 + 4.0) / 2 =
                                        // 3.0.
                                        slotCounts[index]++;
                                    }
                                }
                                realTimePowerInfo.setDid(did);
                                realTimePowerInfo.setPowers(todayDay);
                                realTimePowerInfoList.add(realTimePowerInfo);
                            }
                        }
                    }
                }

            }
        }
        return realTimePowerInfoList;
    }

    /**
     * Only devices whose reply succeeds are added; the number of entries per device follows
     * whatever devPwrListParse returns for "wkpower".
     */
    private List<DevElecInfo> queryWeekByDev(List<String> didList, int week) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        for (String did : didList) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevWeekPwr(week);
            BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);
            if (response != null && response.succeed()) {
                List<BLSPPwrInfo> result = BLDevCtrDataUtils.devPwrListParse(response.getData(), "wkpower");
                DevElecInfo.ElecInfo[] elecInfos = new DevElecInfo.ElecInfo[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    // Raw low and peak values are divided by 100000, so 250000 becomes 2.5; total
                    // is recomputed as low + peak. The month and year device queries below use the
                    // same scaling.
                    float low = result.get(i).getLowPwr() / 100000.0f;
                    float peak = result.get(i).getPeakPwr() / 100000.0f;
                    DevElecInfo.ElecInfo elecInfo = new DevElecInfo.ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfos[i] = elecInfo;
                }
                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfos);
                elecInfoList.add(devElecInfo);
            }
        }
        return elecInfoList;
    }

    private List<DevElecInfo> queryWeekByCloud(List<String> didList, int week) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        // The week is always taken from the current year, whatever week is asked for.
        Date startDay = BLDateUtils.getFirstDayOfWeek(BLDateUtils.getCurrrentYear(), week - 1);
        Date lastDay = BLDateUtils.getLastDayOfWeek(BLDateUtils.getCurrrentYear(), week - 1);
        // The start is moved back one day because the first day's low amount needs the previous
        // day's late boundary reading; clearUpData begins at day -1 and paserCloudElecData reads
        // day i - 1.
        startDay.setTime(startDay.getTime() - 24 * 3600 * 1000);
        lastDay.setTime(lastDay.getTime());
        // Date.getYear counts from 1900 and getMonth from 0, so both are adjusted to give calendar
        // text for the request.
        String startTime = String.format("%04d-%02d-%02d_00:00:00", startDay.getYear() + 1900,
                startDay.getMonth() + 1, startDay.getDate());
        String endTime = String.format("%04d-%02d-%02d_23:59:00", lastDay.getYear() + 1900,
                lastDay.getMonth() + 1, lastDay.getDate());
        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        // The two low-window boundaries go into the request's timepoint filter, the only times of
        // day the daily split reads.
        List<String> timeList = new ArrayList<>();
        timeList.add(mLowStartTime);
        timeList.add(mLowEndTime);

        for (String did : didList) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo != null) {
                QueryDevPowerResult result = queryDevPowerByCloud("https://%srtasquery.ibroadlink.com/dataservice/v1/device/stats", PARAM_ELEC,
                        deviceInfo, startTime, endTime, timeList, QueryDevPowerResult.class);
                if (result != null && result.getStatus() == 0) {
                    List<QueryDevPowerResult.DevPowrInfo> powrInfoList = result.getTable();
                    if (powrInfoList != null) {
                        for (QueryDevPowerResult.DevPowrInfo powrInfo : powrInfoList) {
                            HashMap<String, Float> valueMap = parseValue(powrInfo.getValues(), PARAM_ELEC);

                            // Adding one day undoes the shift above, so day 0 of the seven results
                            // is the first day of the week.
                            DevElecInfo.ElecInfo[] elecInfos = paserCloudElecData(startDay.getTime() + 24 * 3600 * 1000,
                                    valueMap, 7);
                            DevElecInfo elecInfo = new DevElecInfo();
                            elecInfo.setDid(did);
                            elecInfo.setElecInfos(elecInfos);
                            elecInfoList.add(elecInfo);
                        }
                    }
                }
            }

        }
        return elecInfoList;
    }


    private List<DevElecInfo> queryMonthByDev(List<String> didList, int year, int month) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        for (String did : didList) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevMonthPwr(year, month);
            BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);
            if (response != null && response.succeed()) {
                List<BLSPPwrInfo> result = BLDevCtrDataUtils.devPwrListParse(response.getData(), "monpower");
                DevElecInfo.ElecInfo[] elecInfos = new DevElecInfo.ElecInfo[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    float low = result.get(i).getLowPwr() / 100000.0f;
                    float peak = result.get(i).getPeakPwr() / 100000.0f;
                    DevElecInfo.ElecInfo elecInfo = new DevElecInfo.ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfos[i] = elecInfo;
                }
                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfos);
                elecInfoList.add(devElecInfo);
            }
        }
        return elecInfoList;
    }

    /**
     * Each device yields one entry per table row with maxDate days of low and peak values.
     */
    private List<DevElecInfo> queryMonthByCloud(List<String> didList, int year, int month) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        // Calendar.getInstance keeps the current time of day; only the date part of each day is
        // used later to build lookup keys.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        // maxDate is read before the shift below, so it is the length of the requested month, for
        // example 31 for month 3.
        int maxDate = cal.getActualMaximum(Calendar.DATE);
        // Moves back to the last day of the previous month, so the request also covers the late
        // boundary reading before day 1.
        cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 3600 * 1000);
        String startTime = String.format("%04d-%02d-%02d_00:00:00", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        // The end is built from the arguments, not from cal, because cal now points into the
        // previous month.
        String endTime = String.format("%04d-%02d-%02d_23:59:00", year,
                month, maxDate);
        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);
        List<String> timeList = new ArrayList<>();
        timeList.add(mLowStartTime);
        timeList.add(mLowEndTime);

        for (String did : didList) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo != null) {
                QueryDevPowerResult result = queryDevPowerByCloud("https://%srtasquery.ibroadlink.com/dataservice/v1/device/stats", PARAM_ELEC,
                        deviceInfo, startTime, endTime, timeList, QueryDevPowerResult.class);
                if (result != null && result.getStatus() == 0) {
                    List<QueryDevPowerResult.DevPowrInfo> powrInfoList = result.getTable();
                    if (powrInfoList != null) {
                        for (QueryDevPowerResult.DevPowrInfo powrInfo : powrInfoList) {
                            HashMap<String, Float> valueMap = parseValue(powrInfo.getValues(), PARAM_ELEC);
                            // cal still holds the shifted day, so adding one day gives day 1 of
                            // the requested month.
                            DevElecInfo.ElecInfo[] elecInfos = paserCloudElecData(cal.getTimeInMillis() + 24 * 3600 * 1000,
                                    valueMap, maxDate);

                            DevElecInfo elecInfo = new DevElecInfo();
                            elecInfo.setDid(did);
                            elecInfo.setElecInfos(elecInfos);
                            elecInfoList.add(elecInfo);
                        }
                    }
                }
            }
        }
        return elecInfoList;
    }


    private List<DevElecInfo> queryYearByDev(List<String> didList, int year) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        for (String did : didList) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevYearPwr(year);
            BLStdControlResult response = BLLet.Controller.dnaControl(did, null, dataStr);
            if (response != null && response.succeed()) {
                List<BLSPPwrInfo> result = BLDevCtrDataUtils.devPwrListParse(response.getData(), "yrpower");
                DevElecInfo.ElecInfo[] elecInfos = new DevElecInfo.ElecInfo[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    float low = result.get(i).getLowPwr() / 100000.0f;
                    float peak = result.get(i).getPeakPwr() / 100000.0f;
                    DevElecInfo.ElecInfo elecInfo = new DevElecInfo.ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfos[i] = elecInfo;
                }
                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfos);
                elecInfoList.add(devElecInfo);
            }
        }
        return elecInfoList;
    }

    /**
     * Asks the cloud for daily values across the whole year, then folds them into twelve monthly
     * sums.
     */
    private List<DevElecInfo> queryYearByCloud(List<String> didList, int year) {
        List<DevElecInfo> elecInfoList = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // December is selected only to read its length for the end date.
        cal.set(Calendar.MONTH, 12 - 1);
        cal.set(Calendar.DATE, 1);
        int maxDate = cal.getActualMaximum(Calendar.DATE);
        // Switching to January and then moving back one day puts cal on the last day of the
        // previous year, giving the extra day the first day's low amount needs.
        cal.set(Calendar.MONTH, 0);
        cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 3600 * 1000);
        // The month is written as the literal 12 because cal now lies in the last month of the
        // previous year.
        String startTime = String.format("%04d-%02d-%02d_00:00:00", cal.get(Calendar.YEAR),
                12, cal.get(Calendar.DATE));
        String endTime = String.format("%04d-%02d-%02d_23:59:00", year, 12, maxDate);
        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        List<String> timeList = new ArrayList<>();
        timeList.add(mLowStartTime);
        timeList.add(mLowEndTime);

        // totalDay comes to 365 or 366. The loop moves cal, which is why the start day is set
        // again below.
        int totalDay = 0;
        int[] monthDayList = new int[12];
        for (int i = 0; i < monthDayList.length; i++) {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, i);
            cal.set(Calendar.DATE, 1);
            monthDayList[i] = cal.getActualMaximum(Calendar.DATE);
            totalDay += monthDayList[i];
        }

        BLLog.i("BLEnergy totalDay", totalDay + "");

        for (String did : didList) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo != null) {
                QueryDevPowerResult result = queryDevPowerByCloud("https://%srtasquery.ibroadlink.com/dataservice/v1/device/stats", PARAM_ELEC,
                        deviceInfo, startTime, endTime, timeList, QueryDevPowerResult.class);
                if (result != null && result.getStatus() == 0) {
                    List<QueryDevPowerResult.DevPowrInfo> powrInfoList = result.getTable();
                    if (powrInfoList != null) {
                        for (QueryDevPowerResult.DevPowrInfo powrInfo : powrInfoList) {
                            HashMap<String, Float> valueMap = parseValue(powrInfo.getValues(), PARAM_ELEC);

                            // Rebuilds the last day of the previous year because the month-length
                            // loop moved cal; adding one day gives the first day of the requested
                            // year.
                            cal.set(Calendar.YEAR, year - 1);
                            cal.set(Calendar.MONTH, 11);
                            cal.set(Calendar.DATE, 31);
                            DevElecInfo.ElecInfo[] elecInfos = paserCloudElecData(cal.getTimeInMillis() + 24 * 3600 * 1000,
                                    valueMap, totalDay);

                            // paserCloudElecData returns one entry per day of the year, which is
                            // summed into twelve monthly entries here.
                            DevElecInfo.ElecInfo[] yearElecinfo = new DevElecInfo.ElecInfo[12];

                            // index walks the daily array month by month; after January's 31 days
                            // it is 31, so February begins at elecInfos[31].
                            int index = 0;
                            for (int monthIndex = 0; monthIndex < monthDayList.length; monthIndex++) {
                                float totalLowPower = 0;
                                float totalPeakPower = 0;
                                int dayCount = monthDayList[monthIndex];
                                for (int i = 0; i < dayCount; i++) {
                                    totalLowPower += elecInfos[index + i].getLow();
                                    totalPeakPower += elecInfos[index + i].getPeak();
                                }
                                DevElecInfo.ElecInfo monthElecInfo = new DevElecInfo.ElecInfo();
                                monthElecInfo.setLow(totalLowPower);
                                monthElecInfo.setPeak(totalPeakPower);
                                // Each month's total is the sum of its summed low and peak values.
                                monthElecInfo.setTotal(totalLowPower + totalPeakPower);
                                yearElecinfo[monthIndex] = monthElecInfo;
                                index += dayCount;
                            }

                            DevElecInfo elecInfo = new DevElecInfo();
                            elecInfo.setDid(did);
                            elecInfo.setElecInfos(yearElecinfo);
                            elecInfoList.add(elecInfo);
                        }
                    }
                }
            }
        }
        return elecInfoList;
    }


    /**
     * Builds the JSON body (credentials, one device with its time range and param, an optional
     * time filter, a fixed report name), posts it, and returns the reply parsed as returnType, or
     * null if building the JSON fails.
     */
    private <T> T queryDevPowerByCloud(String url, String param, BLDeviceInfo deviceInfo, String startTime,
                                       String endTime, List<String> timeList, Class<T> returnType) {
        try {
            JSONObject queryObject = new JSONObject();
            String licenseid = BLLet.getLicenseId();
            JSONObject credentialsObject = new JSONObject();
            // AppContents.getUserInfo() must not return null here; the user id and session are
            // read again below for the header.
            credentialsObject.put("userid", AppContents.getUserInfo().getUserId());
            credentialsObject.put("loginsession", AppContents.getUserInfo().getSession());
            credentialsObject.put("licenseid", licenseid);
            JSONArray devJsonArray = new JSONArray();
            JSONObject devObject = new JSONObject();
            devObject.put("did", deviceInfo.getDid());
            devObject.put("start", startTime);
            devObject.put("end", endTime);

            JSONArray paramsArray = new JSONArray();
            paramsArray.put(param);
            devObject.put("params", paramsArray);

            // timefilter is always sent; it stays an empty object when timeList is null, as in the
            // 24-hour query.
            JSONObject timeFilterObject = new JSONObject();
            if (timeList != null) {
                JSONArray timeArray = new JSONArray();
                for (String timer : timeList) {
                    timeArray.put(timer);
                }
                timeFilterObject.put("timepoint", timeArray);
                timeFilterObject.put("loffset", "29m");
                timeFilterObject.put("roffset", "30m");
            }
            devObject.put("timefilter", timeFilterObject);


            devJsonArray.put(devObject);
            queryObject.put("credentials", credentialsObject);
            // The report name is the same for every query; only url, param, times and filter
            // change.
            queryObject.put("report", "fw_spminielec_v1");
            queryObject.put("device", devJsonArray);
            String requestStr = queryObject.toString();
            // Credentials are left out of the log
            BLLog.i("BLEnergy requestStr", devJsonArray.toString());

            UserHeadParam headParam = new UserHeadParam();
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            headParam.setLoginsession(AppContents.getUserInfo().getSession());

            BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(mContext);
            httpPostAccessor.setToastError(false);
            // The url's %s is filled with the device's pid.
            T returnObject = httpPostAccessor.execute(String.format(url, deviceInfo.getPid()), headParam, requestStr,
                    returnType);
            return returnObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each reading's occurtime text to its value under key; a null list gives an empty map, a
     * repeated occurtime keeps the last value, and fastjson's getFloatValue gives 0 when the key
     * is absent.
     */
    private HashMap<String, Float> parseValue(List<com.alibaba.fastjson.JSONObject> valus, String key) {
        HashMap<String, Float> valueMap = new HashMap<>();
        if (valus != null) {
            for (com.alibaba.fastjson.JSONObject valueObject : valus) {
                valueMap.put(valueObject.getString("occurtime")
                        , valueObject.getFloatValue(key));
            }
        }
        return valueMap;
    }

    /**
     * Produces queryDay daily entries from boundary readings of the low window. Day i takes its
     * low amount from the reading at the late boundary of day i - 1 to the reading at the early
     * boundary of day i, and its peak amount from the early boundary to the late boundary of day
     * i. With the default 22:00 to 08:00 window, readings of 100.0 the previous evening at 22:00,
     * 103.0 at 08:00 and 110.0 that evening at 22:00 give low 3.0, peak 7.0, total 10.0.
     */
    private DevElecInfo.ElecInfo[] paserCloudElecData(long startMills,
                                                      HashMap<String, Float> valueMap, int queryDay) {
        DevElecInfo.ElecInfo[] elecInfos = new DevElecInfo.ElecInfo[queryDay];
        float lastValue = 0;
        // clearUpData fills gaps in valueMap in place, so map and valueMap are the same object.
        HashMap<String, Float> map = clearUpData(startMills, valueMap, queryDay);

        String lowStartTime = mLowStartTime;
        String lowEndTime = mLowEndTime;
        Date date = new Date();
        // Both times are placed on today's date so they can be compared as times of day; if the
        // start comes first, as in 01:00 to 07:00, the local copies are swapped so that
        // lowStartTime always holds the later boundary.
        if (BLDateUtils.dateToMillis(DATA_FROMAT, String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), lowStartTime)) < BLDateUtils.dateToMillis(DATA_FROMAT,
                String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                        date.getMonth() + 1, date.getDate(), lowEndTime))) {
            String temp = lowEndTime;
            lowEndTime = lowStartTime;
            lowStartTime = temp;
        }

        // transform is true exactly when the swap above took place, because it tests the same two
        // fields the local copies came from.
        boolean transform = false;
        if (BLDateUtils.dateToMillis(DATA_FROMAT, String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), mLowStartTime)) < BLDateUtils.dateToMillis(DATA_FROMAT,
                String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                        date.getMonth() + 1, date.getDate(), mLowEndTime))) {
            transform = true;
        }

        // Day i begins at startMills + i days; each day's late boundary key is the next day's
        // yestDayEndTime, so consecutive days share that reading and each stretch between
        // boundaries is counted once.
        for (int i = 0; i < queryDay; i++) {
            date.setTime((i - 1) * 24 * 3600000L + startMills);
            String yestDayEndTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), lowStartTime);

            date.setTime(i * 24 * 3600000L + startMills);
            String toDayStartTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), lowEndTime);

            String toDayEndTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), lowStartTime);

            // The keys are compared with the occurtime texts as written, so they must use
            // DATA_FROMAT down to the seconds.
            Float yestDayEndValue = map.get(yestDayEndTime);
            Float toDayStartValue = map.get(toDayStartTime);
            Float toDayEndValue = map.get(toDayEndTime);
            // A missing reading takes the most recent value seen, in the order previous late
            // boundary, early boundary, late boundary; a gap therefore gives a zero difference and
            // no jump. lastValue starts at 0 before the first day.
            if (yestDayEndValue != null) {
                lastValue = yestDayEndValue;
            } else {
                yestDayEndValue = lastValue;
            }
            if (toDayStartValue != null) {
                lastValue = toDayStartValue;
            } else {
                toDayStartValue = lastValue;
            }
            if (toDayEndValue != null) {
                lastValue = toDayEndValue;
            } else {
                toDayEndValue = lastValue;
            }
            float toadyLow = yestDayEndValue != null ? toDayStartValue - yestDayEndValue : toDayStartValue;
            // Written as a negated comparison so that NaN as well as negative differences become
            // 0.
            if (!(toadyLow >= 0f)) {
                toadyLow = 0f;
            }
            float toadyPeak = toDayStartValue != null ? toDayEndValue - toDayStartValue : toDayEndValue;
            if (!(toadyPeak >= 0f)) {
                toadyPeak = 0f;
            }
            // When the window does not cross midnight, the overnight stretch lies outside it, so
            // the two amounts trade places; with 01:00 to 07:00, the stretch from 01:00 to 07:00
            // becomes low.
            if (transform) {
                Float temp = toadyLow;
                toadyLow = toadyPeak;
                toadyPeak = temp;
            }
            float total = toadyLow + toadyPeak;
            DevElecInfo.ElecInfo elecInfo = new DevElecInfo.ElecInfo();
            elecInfo.setPeak(toadyPeak);
            elecInfo.setLow(toadyLow);
            elecInfo.setTotal(total);
            elecInfos[i] = elecInfo;
        }
        return elecInfos;
    }


    /**
     * Walks the boundary keys in time order, early boundary then late boundary for each day from
     * day -1 to queryDay - 1, and fills missing keys in valueMap. A run of gaps after a known
     * value gets evenly spaced values up to the next reading; gaps before the first reading get
     * that reading's value; gaps after the last reading are left absent.
     */
    private HashMap<String, Float> clearUpData(long startMills, HashMap<String, Float> valueMap, int queryDay) {
        String lowStartTime = mLowStartTime;
        String lowEndTime = mLowEndTime;
        Date date = new Date();
        if (BLDateUtils.dateToMillis(DATA_FROMAT, String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), lowStartTime)) < BLDateUtils.dateToMillis(DATA_FROMAT,
                String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                        date.getMonth() + 1, date.getDate(), lowEndTime))) {
            String temp = lowEndTime;
            lowEndTime = lowStartTime;
            lowStartTime = temp;
        }

        // Holds the keys of the current run of missing readings, in time order.
        List<String> emptyDataTimeList = new ArrayList<>();
        float value = 0;
        // Starting at -1 covers the late boundary of the day before the first, which
        // paserCloudElecData reads for day 0.
        for (int i = -1; i < queryDay; i++) {
            date.setTime(i * 24 * 3600000L + startMills);
            String toDayStartTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), lowEndTime);
            String toDayEndTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), lowStartTime);
            Float toDayStartValue = valueMap.get(toDayStartTime);
            Float toDayEndValue = valueMap.get(toDayEndTime);
            float avg;

            if (toDayStartValue != null) {
                // The reading just found is added to the run so that the last step of the
                // interpolation lands exactly on it.
                if (!emptyDataTimeList.isEmpty()) {
                    emptyDataTimeList.add(toDayStartTime);
                    // value is 0 both before any reading has been seen and after a reading of 0;
                    // in either case the step is 0 and the whole run takes the reading just found.
                    if (value == 0) {
                        avg = 0;
                    } else {
                        avg = (toDayStartValue - value) / emptyDataTimeList.size();
                    }
                    if (value == 0) {
                        value = toDayStartValue;
                    }
                    // Worked example: last value 100, two missing keys, then 106 gives a run of
                    // three and a step of 2, so the keys get 102, 104 and 106.
                    for (int x = 0; x < emptyDataTimeList.size(); x++) {
                        valueMap.put(emptyDataTimeList.get(x), value + (x + 1) * avg);
                    }
                    emptyDataTimeList.clear();
                }
                // Reading back from the map keeps value equal to what was stored for this key; the
                // key is present here, so unboxing cannot fail.
                value = valueMap.get(toDayStartTime);
            } else {
                emptyDataTimeList.add(toDayStartTime);
            }

            // The late boundary is handled the same way as the early boundary above, continuing
            // the same run of gaps across the day.
            if (toDayEndValue != null) {
                if (!emptyDataTimeList.isEmpty()) {
                    emptyDataTimeList.add(toDayEndTime);
                    if (value == 0) {
                        avg = 0;
                    } else {
                        avg = (toDayEndValue - value) / emptyDataTimeList.size();
                    }
                    if (value == 0) {
                        value = toDayEndValue;
                    }
                    for (int x = 0; x < emptyDataTimeList.size(); x++) {
                        valueMap.put(emptyDataTimeList.get(x), value + (x + 1) * avg);
                    }
                    emptyDataTimeList.clear();
                }
                value = valueMap.get(toDayEndTime);
            } else {
                emptyDataTimeList.add(toDayEndTime);
            }
        }
        return valueMap;
    }
}
