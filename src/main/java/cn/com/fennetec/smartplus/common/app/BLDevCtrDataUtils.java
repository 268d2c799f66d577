/*
 * Builds control requests and parses status replies for devices through the BroadLink SDK's
 * standard data types. Every request and reply holds two lists that match by position: params
 * holds interface names such as "pwr" or "tmrtsk", and vals holds, at the same index, the list of
 * values for that name. The builders make a new BLStdControlParam with act "get" or "set". The
 * parsers scan a BLStdData for one interface name and turn its values into numbers, strings or
 * task objects. Task and energy values are text fields joined by "|" and "@", and each set/parse
 * pair below uses the same field order.
 */
package cn.com.fennetec.smartplus.common.app;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.data.BLDevInterfacer;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPwrInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLStandbyInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static helpers and keeps no state. Each builder returns a new request, and each
 * parser reads the BLStdData it is given and never writes back to it.
 */
public class BLDevCtrDataUtils extends BLDevInterfacer {

    /**
     * Read request for several interfaces in one call. Only params is filled and vals is left as
     * the constructor made it, so the request carries no arguments.
     */
    public static BLStdControlParam getDevStatus(List<String> params) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("get");
        stdControlParam.getParams().addAll(params);

        return stdControlParam;
    }

    /**
     * Read request for one interface with no argument values.
     */
    public static BLStdControlParam getDevStatus(String itf) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("get");
        controlParam.getParams().add(itf);

        return controlParam;
    }

    /**
     * Read request with one argument. The value sits in its own one-element list, so vals index 0
     * pairs with params index 0, the same shape every single-value builder here uses.
     */
    public static BLStdControlParam getDevStatus(String itf, Object value) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("get");
        controlParam.getParams().add(itf);

        BLStdData.Value controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(value);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Set request that names an interface but carries no value list.
     */
    public static BLStdControlParam setDevStatus(String itf) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("set");
        stdControlParam.getParams().add(itf);

        return stdControlParam;
    }

    /**
     * Turns an existing BLStdData into a set request by copying both lists in order, so each name
     * keeps its value list at the same position.
     */
    public static BLStdControlParam setDevStatus(BLStdData stdData) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("set");
        stdControlParam.getParams().addAll(stdData.getParams());
        stdControlParam.getVals().addAll(stdData.getVals());

        return stdControlParam;
    }

    /**
     * General one-value set. pwrSet, ntLightPwrSet and rmTimerTaskDel build the same shape with a
     * fixed interface name.
     */
    public static BLStdControlParam setDevStatus(String itf, Object value) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add(itf);

        BLStdData.Value controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(value);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Returns the first value of the first entry whose name equals itf and whose value list is not
     * empty. A matching entry with an empty or null list is skipped and the scan goes on. Returns
     * null when stdData is null or nothing matches. itf is compared with equals on each stored
     * name, so the stored names must not be null.
     */
    public static Object checkOutItfValue(BLStdData stdData, String itf) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals(itf)) {
                    // The value list at index i is cast to ArrayList, so vals must hold ArrayList
                    // instances for this lookup.
                    ArrayList<BLStdData.Value> list = (ArrayList<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null && !list.isEmpty()) {
                        return list.get(0).getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads "pwr" through checkOutItfValue and unboxes it, so the stored value must be an Integer.
     * A missing entry or null data gives 0, which callers cannot tell apart from a real 0.
     */
    public static int pwrParse(BLStdData stdData) {
        if (stdData != null) {
            Object pwr = checkOutItfValue(stdData, "pwr");
            if (pwr != null) return (int) pwr;
        }
        return 0;
    }

    /**
     * Same as pwrParse but for the "crtpower" interface. The value must be an Integer, and a
     * missing entry gives 0.
     */
    public static int curPwrParse(BLStdData stdData) {
        if (stdData != null) {
            Object curPwr = checkOutItfValue(stdData, "crtpower");
            if (curPwr != null) return (int) curPwr;
        }
        return 0;
    }

    /**
     * Copies the "daypower" values into a fixed 288-slot array, in list order. Slots with no value
     * stay 0. A list longer than 288 would throw ArrayIndexOutOfBoundsException. If "daypower"
     * appears more than once, later entries overwrite earlier ones slot by slot.
     */
    public static int[] dayPwrParse(BLStdData stdData) {
        int[] pwrList = new int[288];
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("daypower")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (int idx = 0; idx < list.size(); idx++) {
                            // Each value must be an Integer for this unboxing cast to work.
                            pwrList[idx] = (int) list.get(idx).getVal();
                        }
                    }
                }
            }
        }
        return pwrList;
    }

    /**
     * Same request as setDevStatus("pwr", pwr), with the value typed as Integer.
     */
    public static BLStdControlParam pwrSet(int pwr) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("pwr");

        BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(pwr);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Sends every timer as one string inside a single value list under "tmrtsk". An empty list
     * still adds one empty value list, so params and vals stay the same length. A null list
     * throws.
     */
    public static BLStdControlParam timerTaskSet(List<BLSPTimerTaskInfo> timerList) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("tmrtsk");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        for (int i = 0; i < timerList.size(); i++) {
            BLSPTimerTaskInfo blspTimerTaskInfo = timerList.get(i);

            BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
            // Layout is prefix@on|flag@off|flag. For example, on time "08:00" enabled and off time
            // "22:00" disabled give "+0800@08:00|1@22:00|0". timerTaskParse reads this same layout
            // back.
            String value = String.format("%s@%s|%d@%s|%d",
                    "+0800",
                    blspTimerTaskInfo.getOntime(),
                    blspTimerTaskInfo.isOnenable() ? 1 : 0,
                    blspTimerTaskInfo.getOfftime(),
                    blspTimerTaskInfo.isOffenable() ? 1 : 0
            );
            controlValueInfo.setVal(value);
            valList.add(controlValueInfo);
        }

        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Decodes every "tmrtsk" value into a timer object. Entries that do not split into three "@"
     * parts are skipped without any error. Null data gives an empty list.
     */
    public static List<BLSPTimerTaskInfo> timerTaskParse(BLStdData stdData) {
        List<BLSPTimerTaskInfo> timerList = new ArrayList<BLSPTimerTaskInfo>();
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("tmrtsk")) {
                    ArrayList<BLStdData.Value> list = (ArrayList<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            // Splitting "+0800@08:00|1@22:00|0" on "@" gives the prefix, "08:00|1"
                            // and "22:00|0". Index 0, the prefix, is ignored.
                            String[] vals = valInfo.getVal().split("@");
                            if (vals.length == 3) {
                                // The pipe is escaped because String.split takes a regex, where a
                                // bare "|" would match the empty string.
                                String[] onTimeList = vals[1].split("\\|");
                                String[] offTimeList = vals[2].split("\\|");
                                BLSPTimerTaskInfo blspTimerTaskInfo = new BLSPTimerTaskInfo();
                                blspTimerTaskInfo.setOntime(onTimeList[0]);
                                // A flag that is not a number, or a part with no "|", throws out
                                // of the whole method and loses the timers already parsed. Only 1
                                // counts as enabled.
                                blspTimerTaskInfo.setOnenable(Integer.parseInt(onTimeList[1]) == 1);
                                blspTimerTaskInfo.setOfftime(offTimeList[0]);
                                blspTimerTaskInfo.setOffenable(Integer.parseInt(offTimeList[1]) == 1);
                                timerList.add(blspTimerTaskInfo);
                            }
                        }
                    }
                }
            }
        }

        return timerList;
    }

    /**
     * Encodes one night-light period task under "ntlightper". A null task still adds an empty
     * value list, so the positions of params and vals stay paired.
     */
    public static BLStdControlParam ntLightPeriodTaskSet(BLSPPeriodTaskInfo periodTaskInfo) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("ntlightper");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        if (periodTaskInfo != null) {
            BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
            StringBuffer week = new StringBuffer();
            // Repeat days are written as their decimal digits with no separator, for example
            // [1,3,5] becomes "135". An empty list is written as the literal "null". The parsers
            // read one digit per character, so only single-digit values come back unchanged.
            if (periodTaskInfo.getRepeat().isEmpty()) {
                week.append("null");
            } else {
                for (int idx = 0; idx < periodTaskInfo.getRepeat().size(); idx++) {
                    week.append(String.valueOf(periodTaskInfo.getRepeat().get(idx)));
                }
            }
            // Layout is enable|prefix-on@off|week|start|done. For example, enabled, on "18:00",
            // off "06:00", days [1,2], not started and not done give "1|+0800-18:00@06:00|12|0|0".
            // ntLightPeriodParse reads this back.
            String value = String.format("%d|%s-%s@%s|%s|%d|%d",
                    periodTaskInfo.isEnable() ? 1 : 0,
                    "+0800",
                    periodTaskInfo.getOntime(),
                    periodTaskInfo.getOfftime(),
                    week.toString(),
                    periodTaskInfo.isStart() ? 1 : 0,
                    periodTaskInfo.isDone() ? 1 : 0
            );
            controlValueInfo.setVal(value);
            valList.add(controlValueInfo);
        }

        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Same string layout as ntLightPeriodTaskSet, but one value per task in a single list under
     * "pertsk". An empty input list sends an empty value list.
     */
    public static BLStdControlParam periodTaskSet(List<BLSPPeriodTaskInfo> periodList) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("pertsk");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        for (int i = 0; i < periodList.size(); i++) {
            BLSPPeriodTaskInfo periodTaskInfo = periodList.get(i);

            BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
            StringBuffer week = new StringBuffer();
            if (periodTaskInfo.getRepeat().isEmpty()) {
                week.append("null");
            } else {
                for (int idx = 0; idx < periodTaskInfo.getRepeat().size(); idx++) {
                    week.append(String.valueOf(periodTaskInfo.getRepeat().get(idx)));
                }
            }
            String value = String.format("%d|%s-%s@%s|%s|%d|%d",
                    periodTaskInfo.isEnable() ? 1 : 0,
                    "+0800",
                    periodTaskInfo.getOntime(),
                    periodTaskInfo.getOfftime(),
                    week.toString(),
                    periodTaskInfo.isStart() ? 1 : 0,
                    periodTaskInfo.isDone() ? 1 : 0
            );
            controlValueInfo.setVal(value);
            valList.add(controlValueInfo);
        }

        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Decodes "pertsk" values. Only values that split into exactly five "|" fields are used, and
     * the rest are skipped. Malformed numbers throw NumberFormatException.
     */
    public static List<BLSPPeriodTaskInfo> periodTaskParse(BLStdData stdData) {
        List<BLSPPeriodTaskInfo> timerList = new ArrayList<BLSPPeriodTaskInfo>();
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("pertsk")) {
                    ArrayList<BLStdData.Value> list = (ArrayList<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            String[] vals = valInfo.getVal().split("\\|");
                            if (vals.length == 5) {
                                // For "1|+0800-18:00@06:00|12|0|0", field 1 splits on "@" into
                                // "+0800-18:00" and "06:00". The off time is the second part, and
                                // the on time is whatever follows the first "-" in the first part.
                                String[] times = vals[1].split("@");
                                BLSPPeriodTaskInfo periodTaskInfo = new BLSPPeriodTaskInfo();
                                periodTaskInfo.setEnable(Integer.parseInt(vals[0]) == 1);
                                periodTaskInfo.setOfftime(times[1]);
                                periodTaskInfo.setOntime(times[0].split("-")[1]);
                                periodTaskInfo.setStart(Integer.parseInt(vals[3]) == 1);
                                periodTaskInfo.setDone(Integer.parseInt(vals[4]) == 1);
                                // The literal "null" means no repeat days, so the repeat list is
                                // left as the new object made it.
                                if (vals[2].equals("null")) {
                                } else {
                                    // Each character is read as one day number: "12" adds 1 then
                                    // 2.
                                    for (int idx = 0; idx < vals[2].length(); idx++) {
                                        periodTaskInfo.getRepeat().add(Integer.parseInt(vals[2].substring(idx, idx + 1)));
                                    }
                                }
                                timerList.add(periodTaskInfo);
                            }
                        }
                    }
                }
            }
        }

        return timerList;
    }

    /**
     * Encodes a cycle task under "cyctsk". A null task still adds an empty value list to keep the
     * lists paired.
     */
    public static BLStdControlParam cycleTaskSet(BLSPCycleTaskInfo cycleTaskInfo) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("cyctsk");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        if (cycleTaskInfo != null) {
            BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
            StringBuffer week = new StringBuffer();
            if (cycleTaskInfo.getRepeat().isEmpty()) {
                week.append("null");
            } else {
                for (int idx = 0; idx < cycleTaskInfo.getRepeat().size(); idx++) {
                    week.append(String.valueOf(cycleTaskInfo.getRepeat().get(idx)));
                }
            }
            // Layout is enable|prefix-start@end|onsec|offsec|week, with the week string last
            // unlike the period layout. For example, enabled, "08:00" to "20:00", 30 s on, 60 s
            // off, no days give "1|+0800-08:00@20:00|30|60|null".
            String value = String.format("%d|%s-%s@%s|%d|%d|%s",
                    cycleTaskInfo.isEnable() ? 1 : 0,
                    "+0800",
                    cycleTaskInfo.getStarttime(),
                    cycleTaskInfo.getEndtime(),
                    cycleTaskInfo.getOnsec(),
                    cycleTaskInfo.getOffsec(),
                    week.toString()
            );
            controlValueInfo.setVal(value);
            valList.add(controlValueInfo);
        }

        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Returns the cycle task from the first "cyctsk" entry that holds exactly one value splitting
     * into five fields. Null data, or no such entry, gives null.
     */
    public static BLSPCycleTaskInfo cycleTaskParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("cyctsk")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if ((list != null) && (list.size() == 1)) {
                        // The value is cast to String, so a non-string value throws
                        // ClassCastException here.
                        String[] vals = ((String) list.get(0).getVal()).split("\\|");
                        if (vals.length == 5) {
                            String[] times = vals[1].split("@");
                            BLSPCycleTaskInfo info = new BLSPCycleTaskInfo();
                            info.setEnable(Integer.parseInt(vals[0]) == 1);
                            info.setEndtime(times[1]);
                            // Takes the text after the first "-" of "+0800-08:00", which gives
                            // "08:00". Any further "-" in that part would cut the time short.
                            info.setStarttime(times[0].split("-")[1]);
                            info.setOnsec(Integer.parseInt(vals[2]));
                            info.setOffsec(Integer.parseInt(vals[3]));
                            if (vals[4].equals("null")) {
                            } else {
                                for (int idx = 0; idx < vals[4].length(); idx++) {
                                    info.getRepeat().add(Integer.parseInt(vals[4].substring(idx, idx + 1)));
                                }
                            }
                            return info;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Encodes a random task under "randtsk". The layout is enable|prefix-start@end|week. A null
     * task sends an empty value list.
     */
    public static BLStdControlParam randTaskSet(BLSPRandTaskInfo randTaskInfo) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("randtsk");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        if (randTaskInfo != null) {
            BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
            StringBuffer week = new StringBuffer();
            if (randTaskInfo.getRepeat().isEmpty()) {
                week.append("null");
            } else {
                for (int idx = 0; idx < randTaskInfo.getRepeat().size(); idx++) {
                    week.append(String.valueOf(randTaskInfo.getRepeat().get(idx)));
                }
            }
            // For example, enabled, "19:00" to "23:00", days [6,7] give "1|+0800-19:00@23:00|67".
            String value = String.format("%d|%s-%s@%s|%s",
                    randTaskInfo.isEnable() ? 1 : 0,
                    "+0800",
                    randTaskInfo.getStarttime(),
                    randTaskInfo.getEndtime(),
                    week.toString()
            );
            controlValueInfo.setVal(value);
            valList.add(controlValueInfo);
        }

        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Returns the random task from the first "randtsk" entry that holds one value splitting into
     * exactly three fields, or null otherwise.
     */
    public static BLSPRandTaskInfo randTaskParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("randtsk")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if ((list != null) && (list.size() == 1)) {
                        String[] vals = ((String) list.get(0).getVal()).split("\\|");
                        // The same three-field check that randTaskSet's layout produces. Any other
                        // count is skipped and the scan goes on to later params.
                        if (vals.length == 3) {
                            String[] times = vals[1].split("@");
                            BLSPRandTaskInfo info = new BLSPRandTaskInfo();
                            info.setEnable(Integer.parseInt(vals[0]) == 1);
                            info.setEndtime(times[1]);
                            info.setStarttime(times[0].split("-")[1]);
                            if (vals[2].equals("null")) {
                            } else {
                                for (int idx = 0; idx < vals[2].length(); idx++) {
                                    info.getRepeat().add(Integer.parseInt(vals[2].substring(idx, idx + 1)));
                                }
                            }
                            return info;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the string value whose idx is 1 under "devtime". Unlike most parsers here it does
     * not check stdData for null, so null input throws NullPointerException.
     */
    public static String devTimeParse(BLStdData stdData) {
        for (int i = 0; i < stdData.getParams().size(); i++) {
            String itemItf = stdData.getParams().get(i);

            if (itemItf.equals("devtime")) {
                List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                if (list != null) {
                    for (BLStdData.Value<String> valInfo : list) {
                        // The value is picked by its idx field, not by its place in the list. A
                        // list whose values all have another idx gives null.
                        if (valInfo.getIdx() == 1) return valInfo.getVal();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Energy query for "wkpower", with the week number passed as the one Integer argument.
     */
    public static BLStdControlParam getDevWeekPwr(int week) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("get");
        stdControlParam.getParams().add("wkpower");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        BLStdData.Value<Integer> valueInfo = new BLStdData.Value();
        valueInfo.setVal(week);
        valList.add(valueInfo);
        stdControlParam.getVals().add(valList);

        return stdControlParam;
    }

    /**
     * Energy query for "monpower" whose one argument is a string, not a number.
     */
    public static BLStdControlParam getDevMonthPwr(int year, int month) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("get");
        stdControlParam.getParams().add("monpower");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        BLStdData.Value<String> valueInfo = new BLStdData.Value();
        // Both numbers are joined without padding: year Y and month 3 give "Y|3".
        valueInfo.setVal(year + "|" + month);
        valList.add(valueInfo);
        stdControlParam.getVals().add(valList);

        return stdControlParam;
    }

    /**
     * Energy query for "yrpower" with the year as an Integer argument. The reply is meant for
     * devPwrListParse with the same interface name.
     */
    public static BLStdControlParam getDevYearPwr(int year) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("get");
        stdControlParam.getParams().add("yrpower");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        BLStdData.Value<Integer> valueInfo = new BLStdData.Value();
        valueInfo.setVal(year);
        valList.add(valueInfo);
        stdControlParam.getVals().add(valList);

        return stdControlParam;
    }

    /**
     * Decodes the energy list under the interface name given. This lets one parser serve replies
     * to getDevWeekPwr, getDevMonthPwr and getDevYearPwr.
     */
    public static List<BLSPPwrInfo> devPwrListParse(BLStdData stdData, String itf) {
        List<BLSPPwrInfo> pwrList = new ArrayList<BLSPPwrInfo>();
        if (stdData != null) {
            for (int i = 0; i<stdData.getParams().size(); i++) {
                String curItf = stdData.getParams().get(i);
                if (curItf.equals(itf)) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            String[] vals = valInfo.getVal().split("\\|");
                            // Each value must be peak|low|standby|ontime. For example,
                            // "120|40|3|360" sets those four fields in that order. Values with
                            // another field count are skipped.
                            if (vals.length == 4) {
                                BLSPPwrInfo pwrInfo = new BLSPPwrInfo();
                                // A bad number stops the parsing of this entry but does not drop
                                // it: the fields set before the failure keep their values, the
                                // rest keep their defaults, and the object is still added.
                                try {
                                    pwrInfo.setPeakPwr(Integer.parseInt(vals[0]));
                                    pwrInfo.setLowPwr(Integer.parseInt(vals[1]));
                                    pwrInfo.setStandbyPwr(Integer.parseInt(vals[2]));
                                    pwrInfo.setOnTime(Integer.parseInt(vals[3]));
                                } catch (Exception e) {}

                                pwrList.add(pwrInfo);
                            }
                        }
                    }
                }
            }
        }

        return pwrList;
    }

    /**
     * Reads the first value of "standbypower" as enable|power. There is no null check on stdData,
     * and a value with fewer than two fields throws ArrayIndexOutOfBoundsException.
     */
    public static BLStandbyInfo standbyPwrPaser(BLStdData stdData) {
        for (int i = 0; i < stdData.getParams().size(); i++) {
            String itemItf = stdData.getParams().get(i);

            if (itemItf.equals("standbypower")) {
                List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                if (list != null && !list.isEmpty()) {
                    // For example, "1|5" gives enabled with standby power 5. Only 1 counts as
                    // enabled.
                    String[] vals = ((String) list.get(0).getVal()).split("\\|");
                    BLStandbyInfo info = new BLStandbyInfo();
                    info.setEnbale(Integer.parseInt(vals[0]) == 1);
                    info.setStandbyPwr(Integer.parseInt(vals[1]));
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Writes the same enable|power layout that standbyPwrPaser reads. standbyInfo must not be
     * null.
     */
    public static BLStdControlParam setDevStandbyPwr(BLStandbyInfo standbyInfo) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("set");
        stdControlParam.getParams().add("standbypower");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        BLStdData.Value<String> valueInfo = new BLStdData.Value();
        // For example, disabled with power 8 gives "0|8".
        valueInfo.setVal((standbyInfo.isEnbale() ? 1 : 0) + "|" + standbyInfo.getStandbyPwr());
        valList.add(valueInfo);
        stdControlParam.getVals().add(valList);

        return stdControlParam;
    }

    /**
     * Joins start and end as they are with "|". No format check is made, so callers must pass the
     * time text the interface expects.
     */
    public static BLStdControlParam setPeakTime(String statTime, String endTime) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("peaktime");

        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        BLStdData.Value<String> valueInfo = new BLStdData.Value();
        valueInfo.setVal(statTime + "|" + endTime);
        valList.add(valueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Sets "ntlight" to one Integer value, the same shape as pwrSet.
     */
    public static BLStdControlParam ntLightPwrSet(int pwr) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("ntlight");

        BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(pwr);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Returns the Integer value with idx 1 under "ntlight", or 0 when the data, the entry or that
     * value is missing.
     */
    public static int ntLightPwrParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("ntlight")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<Integer> valInfo : list) {
                            // A null value with idx 1 would throw on unboxing to int.
                            if (valInfo.getIdx() == 1) return valInfo.getVal();
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Decodes a night-light period task with the same five-field layout as periodTaskParse. It
     * returns the first valid value, or null if there is none.
     */
    public static BLSPPeriodTaskInfo ntLightPeriodParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("ntlightper")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            String[] vals = valInfo.getVal().split("\\|");
                            if (vals.length == 5) {
                                String[] times = vals[1].split("@");
                                BLSPPeriodTaskInfo info = new BLSPPeriodTaskInfo();
                                info.setEnable(Integer.parseInt(vals[0]) == 1);
                                info.setOfftime(times[1]);
                                info.setOntime(times[0].split("-")[1]);
                                info.setStart(Integer.parseInt(vals[3]) == 1);
                                info.setDone(Integer.parseInt(vals[4]) == 1);
                                if (vals[2].equals("null")) {
                                } else {
                                    for (int idx = 0; idx < vals[2].length(); idx++) {
                                        info.getRepeat().add(Integer.parseInt(vals[2].substring(idx, idx + 1)));
                                    }
                                }

                                return info;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the IR code string with idx 1 under "irda", or null. It is the read side of
     * rmIrControl.
     */
    public static String rmIrdaParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("irda")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            if (valInfo.getIdx() == 1) return valInfo.getVal();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sends one IR code string under "irda" as a one-value set request.
     */
    public static BLStdControlParam rmIrControl(String irda) {
        BLStdControlParam stdControlParam = new BLStdControlParam();
        stdControlParam.setAct("set");
        stdControlParam.getParams().add("irda");

        BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(irda);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        stdControlParam.getVals().add(valList);

        return stdControlParam;
    }

    /**
     * Reads "envtemp" as whole|tenths and turns it into a float. Null data, a missing entry or a
     * bad value gives 0f.
     */
    public static float rmTempParse(BLStdData stdData) {
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("envtemp")) {
                    try {
                        List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                        if (list != null) {
                            for (BLStdData.Value<String> valInfo : list) {
                                if (valInfo.getIdx() == 1) {
                                    String[] val = valInfo.getVal().split("\\|");
                                    // For example, "25|3" gives 25 + 3 / 10 = 25.3. Multiplying by
                                    // 1.0f first keeps the division in float, so the tenths are
                                    // not cut to 0.
                                    return Integer.parseInt(val[0]) + Integer.parseInt(val[1]) * 1.0f / 10;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }
        }

        return 0f;
    }

    /**
     * Deletes a remote timer by sending its index under "delrmtimer". This is the index that
     * rmPeriodTaskParse reads from field 0.
     */
    public static BLStdControlParam rmTimerTaskDel(int index) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("delrmtimer");

        BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(index);
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Builds one "rmtimer" value: index|enable|hour|min|week|name|count|lengths|codes. Every
     * button code is packed into that single string. info and its repeat and code lists must not
     * be null.
     */
    public static BLStdControlParam rmPeriodTaskSet(BLRmSetPeriodTaskInfo info) {
        BLStdControlParam controlParam = new BLStdControlParam();
        controlParam.setAct("set");
        controlParam.getParams().add("rmtimer");

        StringBuffer week = new StringBuffer();
        if (info.getRepeat().isEmpty()) {
            week.append("null");
        } else {
            for (int idx = 0; idx < info.getRepeat().size(); idx++) {
                week.append(String.valueOf(info.getRepeat().get(idx)));
            }
        }

        StringBuffer codeStr = new StringBuffer();
        StringBuffer valStr = new StringBuffer();
        // The index field is always written as 0 here.
        valStr.append("0");
        valStr.append("|");
        valStr.append(info.getEnable());
        valStr.append("|");
        valStr.append(info.getHour());
        valStr.append("|");
        valStr.append(info.getMin());
        valStr.append("|");
        valStr.append(week);
        valStr.append("|");
        valStr.append(info.getName());
        valStr.append("|");
        // The code count comes before the per-code entries so the lengths field can be split into
        // that many items.
        valStr.append(info.getCodeList().size());
        valStr.append("|");
        for (int i=0; i<info.getCodeList().size(); i++) {
            BLRmButtonCodeInfo codeInfo = info.getCodeList().get(i);
            // Each entry is half of the code string's character length. For example, a
            // 20-character code gives 10.
            valStr.append(codeInfo.getCode().length() / 2);
            valStr.append(":");
            // A delay of 0 is sent as 500. For example, two codes with delays 0 and 300 give
            // "len:500@len:300".
            valStr.append(codeInfo.getDelay() == 0 ? 500 : codeInfo.getDelay());

            // "@" goes between entries but not after the last one.
            if (i != (info.getCodeList().size()-1)) valStr.append("@");

            codeStr.append(codeInfo.getCode());
        }
        // The codes go after the last "|" back to back with no separator, and the lengths written
        // earlier mark where one ends and the next begins.
        valStr.append("|");
        valStr.append(codeStr);

        BLStdData.Value<String> controlValueInfo = new BLStdData.Value();
        controlValueInfo.setVal(valStr.toString());
        ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
        valList.add(controlValueInfo);
        controlParam.getVals().add(valList);

        return controlParam;
    }

    /**
     * Decodes "rmtimer" values into remote timer objects with index, enable, hour, minute, repeat
     * days and name. Null data gives an empty list.
     */
    public static List<BLRmPeriodTaskInfo> rmPeriodTaskParse(BLStdData stdData) {
        List<BLRmPeriodTaskInfo> timerList = new ArrayList<BLRmPeriodTaskInfo>();
        if (stdData != null) {
            for (int i = 0; i < stdData.getParams().size(); i++) {
                String itemItf = stdData.getParams().get(i);

                if (itemItf.equals("rmtimer")) {
                    List<BLStdData.Value> list = (List<BLStdData.Value>) stdData.getVals().get(i);
                    if (list != null) {
                        for (BLStdData.Value<String> valInfo : list) {
                            String[] vals = valInfo.getVal().split("\\|");
                            // Only values with exactly six "|" fields are used. A value with code
                            // fields after the name, as rmPeriodTaskSet writes, has more than six
                            // and is skipped.
                            if (vals.length == 6) {
                                BLRmPeriodTaskInfo periodTaskInfo = new BLRmPeriodTaskInfo();
                                periodTaskInfo.setIndex(Integer.parseInt(vals[0]));
                                periodTaskInfo.setEnable(Integer.parseInt(vals[1]));
                                periodTaskInfo.setHour(Integer.parseInt(vals[2]));
                                periodTaskInfo.setMin(Integer.parseInt(vals[3]));

                                // As in the other parsers, "null" means no repeat days, and
                                // otherwise each character is one day digit.
                                if (vals[4].equals("null")) {
                                } else {
                                    for (int idx = 0; idx < vals[4].length(); idx++) {
                                        periodTaskInfo.getRepeat().add(Integer.parseInt(vals[4].substring(idx, idx + 1)));
                                    }
                                }

                                periodTaskInfo.setName(vals[5]);

                                timerList.add(periodTaskInfo);
                            }
                        }
                    }
                }
            }
        }

        return timerList;
    }
}
