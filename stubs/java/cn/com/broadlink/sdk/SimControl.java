// Stand-in for the device SDK's control path, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**
 * Standard control on the simulated devices. Each device keeps a list of values per interface:
 * "set" stores the values sent (numbered idx 1..n) and answers them back, "get" answers what is
 * stored (an interface never set answers an empty list; a "get" naming no interface answers all
 * stored ones). A request without act is a "set" when it carries values, else a "get".
 * Interfaces with their own behaviour:
 * <ul>
 * <li>"irdastudy"/"rfscanstudy" start learning: the next "get irda" answers a newly learned code
 * (IR: what the AC remote held up to the hub sends, if the data file names one), "rfcancelstudy"
 * ends learning; "set irda" sends a code, which "get irda" then answers as the last one sent.</li>
 * <li>"rfscan" set starts a frequency sweep, which finds a frequency at once ("get rfscan" = 1).</li>
 * <li>"rmtimer" set adds a timer as "index|enable|hour|min|week|name"; "delrmtimer" removes one by index.</li>
 * <li>"devtime" answers the device clock as "Z-yyyyMMdd-HHmmss".</li>
 * <li>on a smart plug with a "load", the power and energy interfaces answer its meter (SimMeter).</li>
 * <li>on a gateway, "extrainfo" registers the sub-device its command describes, and "reset"
 * answers that sub-device as sdid + pid.</li>
 * <li>a virtual device answers all its values with every request; setting its "city" asks the
 * cloud for that city's weather now (POST /weather/v1/now on the "smartplus.cloud" base) and keeps
 * the readings as its values (a city the cloud does not know fails the request).</li>
 * </ul>
 */
final class SimControl {

    static final int ERR_NOT_FOUND = -2003;
    static final int ERR_OFFLINE = -2005;
    static final int ERR_PARAM = -2010;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SimControl() {
    }

    static BLStdControlResult control(String did, String sDid, BLStdControlParam param) {
        BLStdControlResult result = new BLStdControlResult();
        SimLan.Dev dev = SimLan.target(did, sDid);
        if (!check(dev, result) || param == null) {
            if (param == null) {
                result.fill(ERR_PARAM, "no control data");
            }
            return result;
        }
        String act = param.getAct();
        if (act == null) {
            act = param.getVals().isEmpty() ? "get" : "set";
        }
        BLStdData reply = new BLStdData();
        reply.setAct(act);
        synchronized (SimLan.class) {
            if ("get".equals(act) && param.getParams().isEmpty()) {
                for (String name : dev.params.keySet()) {
                    reply.getParams().add(name);
                    reply.getVals().add(stored(dev, name));
                }
            }
            for (int i = 0; i < param.getParams().size(); i++) {
                String name = param.getParams().get(i);
                ArrayList<BLStdData.Value> vals = i < param.getVals().size() ? param.getVals().get(i) : null;
                ArrayList<BLStdData.Value> answer = "set".equals(act) ? set(dev, name, vals) : get(dev, name, vals);
                if (answer == null) {
                    result.fill(ERR_PARAM, "no weather for this city");
                    return result;
                }
                reply.getParams().add(name);
                reply.getVals().add(answer);
            }
            if (dev.virtual) {
                for (String name : dev.params.keySet()) {
                    if (!reply.getParams().contains(name)) {
                        reply.getParams().add(name);
                        reply.getVals().add(stored(dev, name));
                    }
                }
            }
        }
        if (BLLet.sDebug) {
            Log.d(SimLan.TAG, "dnaControl " + dev.info.getDid() + " " + JSON.toJSONString(reply));
        }
        result.fill(0, "success");
        result.setData(reply);
        return result;
    }

    private static ArrayList<BLStdData.Value> set(SimLan.Dev dev, String name, ArrayList<BLStdData.Value> vals) {
        Object first = vals == null || vals.isEmpty() ? null : vals.get(0).getVal();
        if (name.equals("irdastudy") || name.equals("rfscanstudy")) {
            dev.studying = true;
            dev.learnCount++;
            dev.learned = learnedCode(dev, name.equals("rfscanstudy"));
            return new ArrayList<BLStdData.Value>();
        } else if (name.equals("rfcancelstudy")) {
            dev.studying = false;
            return new ArrayList<BLStdData.Value>();
        } else if (name.equals("rfscan")) {
            return store(dev, name, values(1));
        } else if (name.equals("delrmtimer") && first != null) {
            ArrayList<BLStdData.Value> timers = stored(dev, "rmtimer");
            for (Iterator<BLStdData.Value> it = timers.iterator(); it.hasNext(); ) {
                if (String.valueOf(it.next().getVal()).split("\\|")[0].equals(String.valueOf(first))) {
                    it.remove();
                }
            }
            return store(dev, "rmtimer", timers);
        } else if (name.equals("rmtimer") && first != null) {
            ArrayList<BLStdData.Value> timers = stored(dev, "rmtimer");
            int index = 1;
            for (BLStdData.Value timer : timers) {
                index = Math.max(index, Integer.parseInt(String.valueOf(timer.getVal()).split("\\|")[0]) + 1);
            }
            String[] fields = String.valueOf(first).split("\\|");
            StringBuilder entry = new StringBuilder(String.valueOf(index));
            for (int i = 1; i < 6 && i < fields.length; i++) {
                entry.append('|').append(fields[i]);
            }
            timers.add(new BLStdData.Value<Object>(0, entry.toString()));
            return store(dev, "rmtimer", timers);
        } else if (name.equals("extrainfo") && dev.subPid != null && first != null) {
            return values(SimLan.registerSub(dev, String.valueOf(first)));
        } else if (name.equals("reset") && dev.lastRegistered != null) {
            return values(dev.lastRegistered);
        } else if (name.equals("city") && dev.virtual && first != null) {
            JSONObject now = weather(String.valueOf(first));
            if (now == null) {
                return null;
            }
            for (String key : now.keySet()) {
                if (!key.equals("status") && !key.equals("msg")) {
                    store(dev, key, values(SimLan.plain(now.get(key))));
                }
            }
            return stored(dev, name);
        }
        if (vals == null || vals.isEmpty()) {
            return new ArrayList<BLStdData.Value>();
        }
        if (name.equals("pwr")) {
            SimMeter.switched(dev, first);
        }
        return store(dev, name, new ArrayList<BLStdData.Value>(vals));
    }

    private static ArrayList<BLStdData.Value> get(SimLan.Dev dev, String name, ArrayList<BLStdData.Value> vals) {
        ArrayList<BLStdData.Value> figures = dev.load > 0 ? SimMeter.get(dev, name,
                vals == null || vals.isEmpty() ? null : vals.get(0).getVal()) : null;
        if (figures != null) {
            return figures;
        }
        if (name.equals("devtime")) {
            return values(new SimpleDateFormat("Z-yyyyMMdd-HHmmss", Locale.US).format(new Date()));
        }
        if (name.equals("irda") && dev.studying && dev.learned != null) {
            dev.studying = false;
            return store(dev, "irda", values(dev.learned));
        }
        return stored(dev, name);
    }

    /** The cloud's weather of the city now, or null when it answers none. */
    private static JSONObject weather(String city) {
        JSONObject ask = new JSONObject();
        ask.put("city", city);
        String answer = cn.com.broadlink.base.BLBaseHttpAccessor.post(cn.com.broadlink.base.BLApiUrls.baseUrl()
                + "/weather/v1/now", null, ask.toJSONString().getBytes(UTF8), 5000, null);
        try {
            JSONObject now = JSON.parseObject(answer);
            return now != null && now.getIntValue("status") == 0 ? now : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps copies of the values, numbered idx 1..n, and answers another copy. */
    private static ArrayList<BLStdData.Value> store(SimLan.Dev dev, String name, ArrayList<BLStdData.Value> vals) {
        ArrayList<BLStdData.Value> copy = new ArrayList<BLStdData.Value>();
        for (BLStdData.Value value : vals) {
            copy.add(new BLStdData.Value<Object>(copy.size() + 1, value.getVal()));
        }
        dev.params.put(name, copy);
        return stored(dev, name);
    }

    private static ArrayList<BLStdData.Value> stored(SimLan.Dev dev, String name) {
        ArrayList<BLStdData.Value> copy = new ArrayList<BLStdData.Value>();
        ArrayList<BLStdData.Value> vals = dev.params.get(name);
        if (vals != null) {
            for (BLStdData.Value value : vals) {
                copy.add(new BLStdData.Value<Object>(value.getIdx(), value.getVal()));
            }
        }
        return copy;
    }

    private static ArrayList<BLStdData.Value> values(Object value) {
        ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
        list.add(new BLStdData.Value<Object>(1, value));
        return list;
    }

    /**
     * The IR frame of the AC remote held up to the hub (BLIrdaConLib's format), else an IR (0x26) or
     * RF 433 (0xb2) frame of an unknown remote whose body comes from the device's mac and a counter.
     */
    private static String learnedCode(SimLan.Dev dev, boolean rf) {
        JSONObject remote = dev.remote;
        if (!rf && remote != null) {
            return hex(BLIrdaConLib.frame(remote.getString("code"), new int[]{remote.getIntValue("button"),
                    remote.getIntValue("status"), remote.getIntValue("mode"), remote.getIntValue("temperature"),
                    remote.getIntValue("windspeed"), remote.getIntValue("winddirect"), remote.getIntValue("hour"),
                    remote.getIntValue("minute"), remote.getIntValue("frequency")})).toUpperCase(Locale.US);
        }
        String mac = dev.info.getMac() == null ? dev.info.getDid() : dev.info.getMac();
        byte[] body = (mac + "#" + dev.learnCount).getBytes(UTF8);
        return hex(frame(rf ? 0xb2 : 0x26, body)).toUpperCase(Locale.US);
    }

    /** head, 0 repeats, body length (2 bytes, little endian), body, 0x0d 0x05. */
    static byte[] frame(int head, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        out.write(0);
        out.write(body.length & 0xff);
        out.write((body.length >> 8) & 0xff);
        out.write(body, 0, body.length);
        out.write(0x0d);
        out.write(0x05);
        return out.toByteArray();
    }

    /**
     * The bytes a device would receive for a control request: a 0x5a frame whose body is the
     * request as UTF-8 JSON {"did", "act", "params", "vals"}.
     */
    static byte[] controlData(String did, BLStdData param) {
        JSONObject body = new JSONObject(true);
        body.put("did", did);
        body.put("act", param.getAct());
        body.put("params", param.getParams());
        body.put("vals", param.getVals());
        return frame(0x5a, body.toJSONString().getBytes(UTF8));
    }

    static byte[] controlData(String did, String sDid, BLStdControlParam param) {
        SimLan.Dev dev = SimLan.target(did, sDid);
        if (dev == null || param == null) {
            return null;
        }
        return controlData(dev.info.getDid(), param);
    }

    /**
     * The string form: "dev_ctrl" runs the JSON request (act, params, vals) as a standard control
     * and answers the result as JSON; "dev_data" answers {"status","msg","data":{"ctrldata"}}
     * with the Base64 bytes of controlData for the request (its "did" names the addressed unit).
     */
    static String control(String did, String sDid, String data, String command) {
        JSONObject answer = new JSONObject(true);
        BLStdControlParam param;
        String unit;
        try {
            JSONObject json = JSON.parseObject(data);
            param = parse(json);
            unit = json.getString("did");
        } catch (Exception e) {
            answer.put("status", ERR_PARAM);
            answer.put("msg", "bad control data");
            return answer.toJSONString();
        }
        if ("dev_ctrl".equals(command)) {
            return JSON.toJSONString(control(did, sDid, param));
        }
        if ("dev_data".equals(command)) {
            SimLan.Dev dev = SimLan.target(did, sDid);
            if (dev == null) {
                answer.put("status", ERR_NOT_FOUND);
                answer.put("msg", "device not found");
                return answer.toJSONString();
            }
            byte[] bytes = controlData(unit != null ? unit : dev.info.getDid(), param);
            JSONObject ctrl = new JSONObject();
            ctrl.put("ctrldata", Base64.encodeToString(bytes, Base64.NO_WRAP));
            answer.put("status", 0);
            answer.put("msg", "success");
            answer.put("data", ctrl);
            return answer.toJSONString();
        }
        answer.put("status", ERR_PARAM);
        answer.put("msg", "unknown command " + command);
        return answer.toJSONString();
    }

    private static BLStdControlParam parse(JSONObject json) {
        BLStdControlParam param = new BLStdControlParam();
        param.setAct(json.getString("act"));
        JSONArray params = json.getJSONArray("params");
        JSONArray vals = json.getJSONArray("vals");
        for (int i = 0; params != null && i < params.size(); i++) {
            param.getParams().add(params.getString(i));
        }
        for (int i = 0; vals != null && i < vals.size(); i++) {
            ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
            JSONArray items = vals.getJSONArray(i);
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                list.add(new BLStdData.Value<Object>(item.getIntValue("idx"), SimLan.plain(item.get("val"))));
            }
            param.getVals().add(list);
        }
        return param;
    }

    /** S1 and A1 answer through SimPassthrough; any other device echoes the request. */
    static BLPassthroughResult passthrough(String did, String sDid, byte[] data) {
        BLPassthroughResult result = new BLPassthroughResult();
        SimLan.Dev dev = SimLan.target(did, sDid);
        if (!check(dev, result)) {
            return result;
        }
        String pid = dev.info.getPid();
        byte[] answer;
        if (SimLan.PID_S1.equals(pid) || SimLan.PID_A1.equals(pid)) {
            answer = SimPassthrough.answer(dev.info.getDid(), pid, data);
        } else {
            answer = data;
        }
        if (answer == null) {
            result.fill(ERR_PARAM, "device rejected the data");
            return result;
        }
        result.fill(0, "success");
        result.setData(answer);
        return result;
    }

    /** Fills a not-found/offline status and answers false when the device cannot be reached. */
    static boolean check(SimLan.Dev dev, cn.com.broadlink.base.BLBaseResult result) {
        if (dev == null) {
            result.fill(ERR_NOT_FOUND, "device not found");
            return false;
        }
        if (!SimLan.isOnline(dev)) {
            result.fill(ERR_OFFLINE, "device offline");
            return false;
        }
        return true;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
