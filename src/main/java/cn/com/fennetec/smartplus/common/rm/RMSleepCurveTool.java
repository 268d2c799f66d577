/*
 * Converts an air-conditioner sleep curve between three forms: device timer tasks whose names
 * encode each node, lists of five curve points, and stored AcSleepCurve records that hold those
 * points as serialized blobs. Each timer name carries the node index, temperature, mode, wind and
 * AC number, and isNameMatch decides which timers belong to a curve. Timer times are shifted by a
 * difference the caller supplies. Stored curves keep their times in UTC+8 and are shifted back to
 * the device's local zone when read. Several methods change the hour and minute of the objects
 * passed in.
 */
package cn.com.fennetec.smartplus.common.rm;

import android.text.TextUtils;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;
import cn.com.fennetec.smartplus.db.data.AcSleepCurvePointInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RMSleepCurveTool {

    /**
     * 从列表中选出符合空调代码规则的定时器
     */
    public static List<BLRmPeriodTaskInfo> filterSleepTimer(List<BLRmPeriodTaskInfo> listAll) {
        // Matching timers keep their original order; an empty input gives an empty list.
        List<BLRmPeriodTaskInfo> listSleep = new ArrayList<>();

        for (BLRmPeriodTaskInfo periodTaskInfo : listAll) {
            if (isNameMatch(periodTaskInfo.getName())) {
                listSleep.add(periodTaskInfo);
            }
        }

        return listSleep;
    }

    /**
     * 是否合法
     */
    public static boolean isNameMatch(String in) {
        boolean isMatch = false;

        if (!TextUtils.isEmpty(in)) {
            // After trimming, accepts names such as .sleep01-23-3-2-1: a node index from 0 to 4, a
            // two-digit temperature from 10 to 39, a one-digit mode and wind, then a numeric AC
            // number. A null or empty name is rejected.
            Pattern p = Pattern.compile("^\\.sleep0[01234]-[1-3][0-9]-[0-9]-[0-9]-[0-9]+\\d*$");
            Matcher m;

            m = p.matcher(in.trim());
            if (m.find())
                isMatch = true;
        }

        return isMatch;
    }

    /**
     * 定时器转Point
     *
     * @param mInfo    定时器
     * @param timeDiff 时间差
     * @return AcSleepCurvePointInfo
     */
    public static AcSleepCurvePointInfo parseTimerToPoint(BLRmPeriodTaskInfo mInfo, Long timeDiff) {
        String nameString = mInfo.getName().trim();

        if (isNameMatch(nameString)) {
            try {
                // A valid name splits into five parts, for example .sleep01, 23, 3, 2 and 1, and
                // parts 1 to 4 give the temperature, mode, wind and AC number.
                String[] params = nameString.split("-");
                if (params.length == 5) {
                    // The timer's time minus timeDiff gives the point time. Only the hour and
                    // minute of the resulting date array are kept, so a shift past midnight keeps
                    // only the new clock time. The timer itself is also updated to the shifted
                    // time.
                    long time = BLDateUtils.dateToMillis(mInfo.getHour(), mInfo.getMin(), 0) - timeDiff;
                    int timeArray[] = BLDateUtils.millsToDateArray(time);
                    mInfo.setHour(timeArray[3]);
                    mInfo.setMin(timeArray[4]);
                    AcSleepCurvePointInfo info = new AcSleepCurvePointInfo();
                    info.name = mInfo.getName();
                    info.hour = mInfo.getHour();
                    info.min = mInfo.getMin();
                    info.indexInTimerList = mInfo.getIndex(); // 定时器列表的索引
                    info.tem = Integer.parseInt(params[1]);
                    info.mode = Integer.parseInt(params[2]);
                    info.wind = Integer.parseInt(String.valueOf(params[3]));
                    info.acNum = Integer.parseInt(params[4]);
                    return info;
                }
            } catch (NumberFormatException e) {
                // A bad number or a missing field is logged, and the method returns null.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Point转定时器
     *
     * @param mInfo    点
     * @param timeDiff 时间差
     * @param prensenter 用于生成红外码
     * @return BLRmSetPeriodTaskInfo
     */
    public static BLRmSetPeriodTaskInfo parsePointToTimer(AcSleepCurvePointInfo mInfo, Long timeDiff, BLCloudAcPrensenter prensenter) {
        // Reverses parseTimerToPoint by adding timeDiff back, and writes the shifted hour and
        // minute into the point as well as into the timer.
        long time = BLDateUtils.dateToMillis(mInfo.hour, mInfo.min, 0) + timeDiff;
        int timeArray[] = BLDateUtils.millsToDateArray(time);
        mInfo.hour = timeArray[3];
        mInfo.min = timeArray[4];

        BLRmSetPeriodTaskInfo mTimer = new BLRmSetPeriodTaskInfo();
        mTimer.setHour(mInfo.hour);
        mTimer.setMin(mInfo.min);
        mTimer.setName(mInfo.name);
        mTimer.setIndex(mInfo.indexInTimerList);
        // An IR code is attached only when the cloud AC code is available; otherwise the timer
        // carries no code. The second argument to getAcIrCode is 0 for temperatures below 16 and 1
        // otherwise, so 24 gives 1.
        if (prensenter.cloudAcCodeExit()) {
            int i;
            if (mInfo.tem < 16) {
                i = 0;
            } else {
                i = 1;
            }
            int temperature = mInfo.tem;
            int mode = mInfo.mode;
            int wind_speed = mInfo.wind;
            byte[] data = prensenter.getAcIrCode(0, i, temperature, mode, wind_speed);
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(BLCommonUtils.bytesToHexString(data));
            mTimer.getCodeList().add(codeInfo);
        }

        // Days 1 to 7 are all set, so the timer repeats every day of the week.
        ArrayList<Integer> listWeek = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            listWeek.add(i);
        }
        mTimer.setRepeat(listWeek);

        return mTimer;
    }

    /**
     * Point转Curve
     *
     * @param mBLDeviceInfo 设备信息
     * @param mList         点列表
     * @return AcSleepCurve
     */
    public static AcSleepCurve parsePointToSleepCurve(BLDeviceInfo mBLDeviceInfo, List<AcSleepCurvePointInfo> mList) {
        AcSleepCurve curve = null;

        // The list is converted to UTC+8 in place before the curve is built, so the caller's
        // points change even when building fails.
        if (mList != null && mList.size() != 0) {
            switchToZone8Time(mList);
            try {
                // The start time comes from node 0 and the end time from node 4. A list shorter
                // than five points throws inside the try and yields null.
                curve = new AcSleepCurve(mList.get(0).acNum, mList.get(0).hour, mList.get(0).min, mList.get(RMSleepCurveConstants.SLEEP_NODE_NUM - 1).hour, mList.get(RMSleepCurveConstants.SLEEP_NODE_NUM - 1).min);
                curve.setDevice_id(mBLDeviceInfo.getDid());
                curve.setAc_num(mList.get(0).acNum);
                curve.setNode0_data(serialize(mList.get(0)));
                curve.setNode1_data(serialize(mList.get(1)));
                curve.setNode2_data(serialize(mList.get(2)));
                curve.setNode3_data(serialize(mList.get(3)));
                curve.setNode4_data(serialize(mList.get(RMSleepCurveConstants.SLEEP_NODE_NUM - 1)));
            } catch (Exception e) {
                e.printStackTrace();
                curve = null;
            }
        }
        return curve;
    }

    /**
     * AcSleepCurve转点
     *
     * @param mCurve 曲线
     * @return ArrayList<AcSleepCurvePointInfo>
     */
    public static ArrayList<AcSleepCurvePointInfo> parseSleepCurveToPoint(AcSleepCurve mCurve) {
        ArrayList<AcSleepCurvePointInfo> mPointInfosList;

        if (mCurve == null) {
            mPointInfosList = null;
        } else {
            mPointInfosList = new ArrayList<>();
            // A blob that fails to deserialize gives a null entry, and then no list is
            // returned.
            mPointInfosList.add((AcSleepCurvePointInfo) unserialize(mCurve.getNode0_data()));
            mPointInfosList.add((AcSleepCurvePointInfo) unserialize(mCurve.getNode1_data()));
            mPointInfosList.add((AcSleepCurvePointInfo) unserialize(mCurve.getNode2_data()));
            mPointInfosList.add((AcSleepCurvePointInfo) unserialize(mCurve.getNode3_data()));
            mPointInfosList.add((AcSleepCurvePointInfo) unserialize(mCurve.getNode4_data()));
            if (mPointInfosList.contains(null)) {
                return null;
            }
            // Stored times are in UTC+8, so they are shifted back to the device's local zone
            // before the list is returned.
            switchToZoneLocalTime(mPointInfosList);
        }

        return mPointInfosList;
    }

    /**
     * 修正点名字，用于定时器的下发
     *
     * @param listPoint List<AcSleepCurvePointInfo>
     */
    public static void fixPointName(ArrayList<AcSleepCurvePointInfo> listPoint) {
        for (int i = 0; i < listPoint.size(); i++) {
            AcSleepCurvePointInfo acSleepCurvePointInfo = listPoint.get(i);
            // Each name is rebuilt from the point's position and values; position 1 with 23, 3, 2
            // and 1 gives .sleep01-23-3-2-1. Such names pass isNameMatch only for positions 0 to 4
            // and temperatures 10 to 39.
            acSleepCurvePointInfo.name = String.format(".sleep0%d-%d-%d-%d-%d", i, acSleepCurvePointInfo.tem, acSleepCurvePointInfo.mode, acSleepCurvePointInfo.wind, acSleepCurvePointInfo.acNum);
        }
    }

    /**
     * 如果定时器列表完整的话就转为节点列表
     *
     * @param mList List<BLRmPeriodTaskInfo>
     * @return List<AcSleepCurvePointInfo>
     */
    public static List<AcSleepCurvePointInfo> parseToSleepCurveIfComplete(List<BLRmPeriodTaskInfo> mList, long timeDiff) {
        // Anything other than exactly five timers returns null.
        if (mList.size() == RMSleepCurveConstants.SLEEP_NODE_NUM) {
            boolean[] nodeFlag = new boolean[RMSleepCurveConstants.SLEEP_NODE_NUM];
            Arrays.fill(nodeFlag, false);

            List<AcSleepCurvePointInfo> list = new ArrayList<>();

            for (BLRmPeriodTaskInfo periodTaskInfo : mList) { // 标记每个节点索引是否出现
                // Character 7 follows the .sleep0 prefix, so names are expected to have passed
                // isNameMatch, as filterSleepTimer output has. Other names can throw here.
                int index = Integer.parseInt(periodTaskInfo.getName().substring(7, 8)); // 例如: .sleep01-23-3-2-1  //此处第7个下标取到的就是索引号
                nodeFlag[index] = true;
                AcSleepCurvePointInfo info = RMSleepCurveTool.parseTimerToPoint(periodTaskInfo, timeDiff);
                list.add(info);
            }

            // Five timers with a repeated index leave some flag unset, so duplicates return null.
            // A timer that fails to parse still adds a null point to the returned list.
            if (nodeFlag[0] && nodeFlag[1] && nodeFlag[2] && nodeFlag[3] && nodeFlag[4]) {
                return list;
            }
        }

        return null;
    }

    /**
     * 获取默认的睡眠曲线
     */
    public static AcSleepCurve getDefaultSleepCurve(BLDeviceInfo deviceInfo, BLIrdaConProduct blIrdaConProduct, int startHour, int startMin, int stopHour, int stopMin, int acNum) {
        ArrayList<AcSleepCurvePointInfo> mList = new ArrayList<>();
        // Times are handled as minutes since midnight.
        int minStart = startHour * 60 + startMin;
        int minStop = stopHour * 60 + stopMin;
        float step;

        if (minStart < minStop) {
            step = (minStop - minStart) / 4F;
        } else {
            // When stop is not after start the curve crosses midnight, so a day is added. Equal
            // times give a full-day span with a step of 360 minutes.
            step = (minStop + 24 * 60 - minStart) / 4F; // 后面的1440是跨天的需要
        }

        for (int i = 0; i < 5; i++) {
            AcSleepCurvePointInfo mAcSleepCurvePointInfo = new AcSleepCurvePointInfo();
            // Start 22:00 (1320) and stop 06:00 (360) give a step of 120, so the points fall at
            // 1320, 1440, 1560, 1680 and 1800 minutes, which wrap to 22:00, 00:00, 02:00, 04:00
            // and 06:00. Adding 0.5 before the int cast rounds a fractional step to the nearest
            // minute.
            int minTime = (int) (minStart + i * step >= 1440 ? (minStart + i * step - 1440) + 0.5 : minStart + i * step + 0.5);
            mAcSleepCurvePointInfo.acNum = acNum;

            // Every default point uses 24 degrees and the first mode and the first wind speed
            // listed by the IR product.
            mAcSleepCurvePointInfo.tem = 24;
            mAcSleepCurvePointInfo.mode = blIrdaConProduct.mode[0];
            mAcSleepCurvePointInfo.wind = blIrdaConProduct.windspeed[0];

            mAcSleepCurvePointInfo.hour = minTime / 60;
            mAcSleepCurvePointInfo.min = minTime % 60;
            mAcSleepCurvePointInfo.indexInSleepCurve = i;

            mList.add(mAcSleepCurvePointInfo);
        }

        // The points are in local time here; parsePointToSleepCurve converts them to UTC+8.
        return RMSleepCurveTool.parsePointToSleepCurve(deviceInfo, mList);
    }

    /**
     * 本地时间转为东八区时间
     */
    private static void switchToZone8Time(List<AcSleepCurvePointInfo> mList) {
        // diffMs is the local offset from UTC+8, and subtracting it moves local time to UTC+8. At
        // UTC+0 the offset is -8 hours, so 14:00 local becomes 22:00.
        int diffMs = (getTimeZone() - 8) * 1000 * 3600; // X小时的毫秒数
        for (AcSleepCurvePointInfo mInfo : mList) {
            long time = BLDateUtils.dateToMillis(mInfo.hour, mInfo.min, 0) - diffMs;
            int timeArray[] = BLDateUtils.millsToDateArray(time);
            mInfo.hour = timeArray[3];
            mInfo.min = timeArray[4];
        }
    }

    /**
     * 东八区时间转为本地时间
     */
    private static void switchToZoneLocalTime(List<AcSleepCurvePointInfo> mList) {
        int diffMs = (getTimeZone() - 8) * 1000 * 3600; // X小时的毫秒数
        for (AcSleepCurvePointInfo mInfo : mList) {
            // Adding the same offset reverses switchToZone8Time, so a stored 22:00 becomes 14:00
            // at UTC+0.
            long time = BLDateUtils.dateToMillis(mInfo.hour, mInfo.min, 0) + diffMs;
            int timeArray[] = BLDateUtils.millsToDateArray(time);
            mInfo.hour = timeArray[3];
            mInfo.min = timeArray[4];
        }
    }

    /**
     * 自定义object转为byte
     *
     * @param object 对象
     * @return byte[]
     */
    private static byte[] serialize(Object object) {
        ObjectOutputStream oos;
        ByteArrayOutputStream baos;
        byte[] bytes = null;

        try {
            // 序列化
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // writeObject succeeds only if the object is Serializable.
            oos.writeObject(object);
            bytes = baos.toByteArray();
        } catch (Exception e) {
            // A failure is logged and the method returns null.
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * 自定义反序列化
     *
     * @param bytes byte[]
     * @return Object
     */
    private static Object unserialize(byte[] bytes) {
        ByteArrayInputStream bais;
        ObjectInputStream ois;
        Object object = null;

        try {
            //反序列化
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            object = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * 获取当前时区
     */
    private static int getTimeZone() {
        // getRawOffset ignores daylight saving, and integer division truncates toward zero, so
        // UTC+5:30 counts as 5 and UTC-3:30 as -3.
        int timezoneValue = TimeZone.getDefault().getRawOffset() / 3600000;
        return timezoneValue;
    }
}
