// Stand-in for a smart plug's power meter in the device SDK's simulated devices, written from the app's callers.
package cn.com.broadlink.sdk;

import java.util.ArrayList;
import java.util.Calendar;

import cn.com.broadlink.sdk.data.controller.BLStdData;

/**
 * The power figures of a simulated smart plug, all worked out from its state: the appliance draws
 * "load" mW while pwr is 1. Before the stand-in loaded the plug, the appliance ran every day
 * during the "usage" hours [from, to); since then it follows the pwr changes. Energy entries are
 * "peak|low|standby|minutes on" in 1/100000 kWh, low being 22:00 to 08:00.
 */
final class SimMeter {

    private SimMeter() {
    }

    /** The draw in mW at time t (nothing after now). */
    static int power(SimLan.Dev dev, long t) {
        long[] first = dev.pwrLog.get(0);
        if (t > System.currentTimeMillis()) {
            return 0;
        }
        if (t < first[0]) {
            int hour = (int) ((t + java.util.TimeZone.getDefault().getOffset(t)) / 3600000L % 24);
            return hour >= dev.usage[0] && hour < dev.usage[1] ? dev.load : 0;
        }
        long pwr = 0;
        for (long[] change : dev.pwrLog) {
            if (change[0] <= t) {
                pwr = change[1];
            }
        }
        return pwr == 1 ? dev.load : 0;
    }

    static void switched(SimLan.Dev dev, Object pwr) {
        if (pwr instanceof Number) {
            dev.pwrLog.add(new long[]{System.currentTimeMillis(), ((Number) pwr).longValue()});
            // the plug reports each switch to the cloud, which keeps its on/off history
            cloudstub.CloudServer.deviceReport(dev.info.getMac(), System.currentTimeMillis(), ((Number) pwr).intValue());
        }
    }

    /** The figures a "get" of a meter interface answers, or null for another interface. */
    static ArrayList<BLStdData.Value> get(SimLan.Dev dev, String name, Object arg) {
        long now = System.currentTimeMillis();
        ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int days;
        if (name.equals("crtpower") || name.equals("power")) {
            list.add(new BLStdData.Value<Object>(1, power(dev, now)));
            return list;
        } else if (name.equals("daypower")) {
            // 288 samples of the last 24 hours, 5 minutes apart, oldest first
            for (int i = 287; i >= 0; i--) {
                list.add(new BLStdData.Value<Object>(list.size() + 1, power(dev, now - i * 300000L)));
            }
            return list;
        } else if (name.equals("wkpower") && arg instanceof Number) {
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.WEEK_OF_YEAR, ((Number) arg).intValue());
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            days = 7;
        } else if (name.equals("monpower") && arg != null) {
            String[] ym = String.valueOf(arg).split("\\|");
            c.set(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]) - 1, 1);
            days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else if (name.equals("yrpower") && arg instanceof Number) {
            c.set(((Number) arg).intValue(), Calendar.JANUARY, 1);
            for (int month = 0; month < 12; month++) {
                long[] sum = new long[3];
                for (int d = c.getActualMaximum(Calendar.DAY_OF_MONTH); d > 0; d--) {
                    addDay(dev, c.getTimeInMillis(), sum);
                    c.add(Calendar.DATE, 1);
                }
                list.add(new BLStdData.Value<Object>(month + 1, entry(sum)));
            }
            return list;
        } else {
            return null;
        }
        for (int d = 0; d < days; d++) {
            long[] sum = new long[3];
            addDay(dev, c.getTimeInMillis(), sum);
            list.add(new BLStdData.Value<Object>(d + 1, entry(sum)));
            c.add(Calendar.DATE, 1);
        }
        return list;
    }

    /** Adds one day's peak and low energy (mW minutes) and minutes on, sampled each minute. */
    private static void addDay(SimLan.Dev dev, long dayStart, long[] sum) {
        for (int minute = 0; minute < 24 * 60; minute++) {
            int p = power(dev, dayStart + minute * 60000L);
            boolean low = minute >= 22 * 60 || minute < 8 * 60;
            sum[low ? 1 : 0] += p;
            sum[2] += p > 0 ? 1 : 0;
        }
    }

    /** mW minutes to 1/100000 kWh: mW * 60 s / 3600 / 1000 Wh * 100 = mW minutes / 600. */
    private static String entry(long[] sum) {
        return sum[0] / 600 + "|" + sum[1] / 600 + "|0|" + sum[2];
    }
}
