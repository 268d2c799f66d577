// Stand-in for the S1 security kits' cloud service (sensor catalogue, sensor history, rule
// storage), written from the app's S1 requests and result classes. CloudServer serves it under
// /sensor/.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Bodies travel both ways encrypted with AES/CBC/PKCS5Padding under a zero key and IV
 * (http.BLAesHttpAccessor); replies carry "code" 200 on success. Sensor types are looked up by
 * vendor and product id; history entries are kept as {@link #addHistory} reports them (the
 * hub's part); a rule is kept as uploaded under a new task id and returned by that id.
 */
public class S1Cloud {

    private static final byte[] ZERO = new byte[16];

    /** Sensor types by "vendor/product". */
    private final Map<String, JSONObject> mTypes = new HashMap<String, JSONObject>();

    private final List<JSONObject> mHistory = new ArrayList<JSONObject>();

    /** Rule JSON by task id (hex). */
    private final Map<String, String> mRules = new LinkedHashMap<String, String>();

    S1Cloud() {
        addType(1, 49, "Door sensor", "1a2b3c4d", sub("Door", "Closed", "Open"));
        addType(1, 33, "Motion sensor", "2b3c4d5e", sub("Motion", "Nobody", "Someone"));
    }

    private void addType(int vendor, int product, String name, String pwd, JSONObject sub) {
        JSONObject type = new JSONObject(true);
        type.put("vendor_id", String.valueOf(vendor));
        type.put("vendor_name", "Fennetec");
        type.put("product_id", String.valueOf(product));
        type.put("product_name", name);
        type.put("s1_pwd", pwd);
        type.put("protect", "0");
        type.put("photo", "");
        JSONArray subs = new JSONArray();
        subs.add(sub);
        type.put("sensor", subs);
        mTypes.put(vendor + "/" + product, type);
    }

    private static JSONObject sub(String name, String off, String on) {
        JSONObject sub = new JSONObject(true);
        sub.put("name", name);
        sub.put("type", "enum");
        sub.put("unit", "");
        sub.put("master", "1");
        sub.put("protect_set", "0");
        sub.put("s1_alarm", "1");
        sub.put("s1_len", "1");
        sub.put("s1_offset", "0");
        JSONArray data = new JSONArray();
        data.add(JSON.parseObject("{\"name\":\"" + off + "\",\"value\":\"0\"}"));
        data.add(JSON.parseObject("{\"name\":\"" + on + "\",\"value\":\"1\"}"));
        sub.put("data", data);
        return sub;
    }

    /** Records a sensor state change, as the hub reports it; time is "yyyy-MM-dd HH:mm:ss". */
    public synchronized void addHistory(long deviceId, long vendorId, long productId, String time, String value) {
        JSONObject entry = new JSONObject();
        entry.put("device_id", String.valueOf(deviceId));
        entry.put("vendor_id", String.valueOf(vendorId));
        entry.put("product_id", String.valueOf(productId));
        entry.put("time", time);
        entry.put("value", value);
        mHistory.add(entry);
    }

    /** Keeps a rule as an app's upload would (the JSON of S1CloudIftttInfo); returns its task id. */
    public synchronized String addRule(String json) {
        String id = UUID.randomUUID().toString().replace("-", "");
        mRules.put(id, json);
        return id;
    }

    /** The rule JSON kept under a task id, or null. */
    public synchronized String getRule(String taskId) {
        return mRules.get(taskId);
    }

    /** Answers one /sensor/ request with an encrypted reply, or null for an unknown path. */
    synchronized byte[] handle(String path, Headers headers, byte[] body) throws Exception {
        String text = body.length == 0 ? "" : new String(crypt(Cipher.DECRYPT_MODE, body), "UTF-8");
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        if (path.equals("/sensor/getinfo")) {
            JSONArray list = new JSONArray();
            for (String item : text.split("#")) {
                Map<String, String> p = form(item, "&");
                JSONObject type = mTypes.get(p.get("vendorID") + "/" + p.get("productID"));
                if (type != null) {
                    JSONObject sensor = (JSONObject) type.clone();
                    sensor.put("device_id", p.get("deviceID"));
                    list.add(sensor);
                }
            }
            reply.put("list", list);
        } else if (path.equals("/sensor/history/query")) {
            Map<String, String> p = form(text, "&");
            JSONArray list = new JSONArray();
            for (JSONObject e : history(p.get("device_id"), headers)) {
                list.add(e);
            }
            reply.put("list", list);
        } else if (path.equals("/sensor/history/allstatus")) {
            JSONArray list = new JSONArray();
            for (String deviceId : text.split("&")) {
                JSONObject sensor = new JSONObject();
                JSONArray data = new JSONArray();
                for (JSONObject e : history(deviceId, headers)) {
                    sensor.put("device_id", deviceId);
                    sensor.put("vendor_id", e.get("vendor_id"));
                    sensor.put("product_id", e.get("product_id"));
                    JSONObject d = new JSONObject();
                    d.put("time", e.get("time"));
                    d.put("value", new JSONArray(java.util.Collections.singletonList(e.get("value"))));
                    data.add(d);
                }
                if (!data.isEmpty()) {
                    sensor.put("data", data);
                    list.add(sensor);
                }
            }
            reply.put("list", list);
        } else if (path.equals("/sensor/tasklist/upload") || path.equals("/sensor/tasklist/modify")) {
            String old = headers.getFirst("md5");
            if (old != null) {
                mRules.remove(old);
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            mRules.put(id, text);
            reply.put("id", id);
        } else if (path.equals("/sensor/tasklist/downapp")) {
            String id = headers.getFirst("taskid");
            String rule = id == null ? null : mRules.get(id);
            if (rule == null) {
                reply.put("code", 404);
            } else {
                reply.put("data", JSON.parseObject(rule));
                reply.put("md5", id);
            }
        } else {
            return null;
        }
        return crypt(Cipher.ENCRYPT_MODE, reply.toJSONString().getBytes("UTF-8"));
    }

    /** Entries of one sensor within the header's time range (the text form compares in order). */
    private List<JSONObject> history(String deviceId, Headers headers) {
        String start = headers.getFirst("timestart");
        String end = headers.getFirst("timeend");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject e : mHistory) {
            String time = e.getString("time");
            if (e.getString("device_id").equals(deviceId) && (start == null || time.compareTo(start) >= 0)
                    && (end == null || time.compareTo(end) <= 0)) {
                found.add(e);
            }
        }
        return found;
    }

    private static Map<String, String> form(String text, String separator) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(ZERO, "AES"), new IvParameterSpec(ZERO));
        return cipher.doFinal(data);
    }
}
