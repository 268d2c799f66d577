// Stand-in for the app's cloud service: the set-top-box part of the IR code cloud (areas, providers,
// code sets, channels, postcode look-up), written from the app's own requests and result classes.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two provinces, each with one city: Beijing 11 (Dongcheng 1101), Guangdong 44 (Shenzhen 4403);, one US area found by zip code 94103
 * (San Francisco 60075); Shenzhen and San Francisco have one provider each. The set-top-box code sets 3001 and 3002 share
 * the same power code and differ from volume_up on; the channel list is CCTV-1 (1), CCTV-5 (5) and
 * Shenzhen TV (21). Requests are plain JSON (not encrypted); the code sets are downloaded by GET
 * from {@value #CODE_PATH}, AES/CBC/PKCS5 with a zero IV and the key MD5(prefix + randkey).
 */
class CloudStb {

    static final String CODE_PATH = "/irda/v1/stbcode/";

    /** The key prefix of RMStbMatchReadyActivity (a placeholder there, kept as is). */
    private static final String STB_KEY_PREFIX = "<RM_CODE_KEY_PREFIX>";

    private static final String[] FUNCTIONS = {"power", "volume_up", "volume_down", "exit", "menu", "mute",
            "channel_up", "channel_down", "ok", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /** The names of the areas above by id (provinces, cities, the US state and city). */
    private static final java.util.Map<Long, String> AREAS = new java.util.HashMap<Long, String>();

    static {
        AREAS.put(11L, "Beijing");
        AREAS.put(1101L, "Dongcheng");
        AREAS.put(44L, "Guangdong");
        AREAS.put(4403L, "Shenzhen");
        AREAS.put(6L, "California");
        AREAS.put(60075L, "San Francisco");
    }

    /** Answers a request under /irda/v1/ that is about set-top boxes: JSON bytes, the code set, or null. */
    byte[] answer(String path, byte[] body) throws Exception {
        if (path.startsWith(CODE_PATH)) {
            return file(path);
        }
        JSONObject reply = call(path, body.length > 0 ? JSON.parseObject(new String(body, "UTF-8")) : new JSONObject());
        return reply == null ? null : reply.toJSONString().getBytes("UTF-8");
    }

    private JSONObject call(String path, JSONObject p) {
        String op = path.substring("/irda/v1/".length());
        JSONObject reply = CloudData.ok();
        if (op.equals("area/provinces")) {
            long id = p.getLongValue("locateid");
            if (id == 1) {
                reply.put("provinceinfo", list(item("province", "Beijing", "provinceid", 11L),
                        item("province", "Guangdong", "provinceid", 44L)));
            } else if (id == 11) {
                reply.put("cityinfo", list(item("city", "Dongcheng", "cityid", 1101L)));
            } else if (id == 44) {
                reply.put("cityinfo", list(item("city", "Shenzhen", "cityid", 4403L)));
            } else {
                reply.put("cityinfo", new JSONArray());
            }
        } else if (op.equals("area/byzip")) {
            JSONArray found = new JSONArray();
            if ("94103".equals(p.getString("zipcode"))) {
                JSONObject area = item("statename", "California", "stateid", 6L);
                area.putAll(item("cityname", "San Francisco", "cityid", 60075L));
                found.add(area);
            }
            reply.put("locatelist", found);
        } else if (op.equals("provider/list")) {
            long city = p.getLongValue("locateid");
            JSONArray providers = new JSONArray();
            if (city == 4403 || city == 60075) {
                JSONObject provider = item("provider", city == 4403 ? "Shenzhen Cable" : "Bay Cable", "providerid", city == 4403 ? 7L : 8L);
                provider.put("providertype", "1");
                provider.put("postcode", city == 4403 ? "518000" : "94103");
                providers.add(provider);
            }
            reply.put("providerinfo", providers);
        } else if (op.equals("area/provincecodes")) {
            JSONArray downloads = new JSONArray();
            for (int irid = 3001; irid <= 3002; irid++) {
                JSONObject d = new JSONObject();
                d.put("name", irid + ".gz");
                d.put("downloadurl", CODE_PATH + irid);
                d.put("randkey", "r" + irid);
                downloads.add(d);
            }
            JSONObject body = new JSONObject();
            body.put("downloadinfo", downloads);
            reply.put("respbody", body);
        } else if (op.equals("area/byid")) {
            long id = p.getLongValue("locateid");
            String name = AREAS.get(id);
            if (name == null) {
                return CloudData.error(-1, "no such area");
            }
            reply.put("respbody", item("name", name, "locateid", id));
        } else if (op.equals("provider/byid")) {
            long id = p.getLongValue("providerid");
            if (id != 7 && id != 8) {
                return CloudData.error(-1, "no such provider");
            }
            JSONObject provider = new JSONObject();
            provider.put("provider", id == 7 ? "Shenzhen Cable" : "Bay Cable");
            reply.put("respbody", provider);
        } else if (op.equals("channel/byid")) {
            JSONArray channels = new JSONArray();
            String[] names = {"CCTV-1", "CCTV-5", "Shenzhen TV"};
            int[] numbers = {1, 5, 21};
            for (int i = 0; i < names.length; i++) {
                JSONObject c = item("name", names[i], "channelid", 100L + numbers[i]);
                c.put("serialnum", numbers[i]);
                c.put("icon", "");
                channels.add(c);
            }
            JSONObject body = new JSONObject();
            body.put("tvchannel", channels);
            reply.put("respbody", body);
        } else {
            return null;
        }
        return reply;
    }

    /** The encrypted code set of a download path, or null. */
    private byte[] file(String path) throws Exception {
        int irid;
        try {
            irid = Integer.parseInt(path.substring(CODE_PATH.length()));
        } catch (NumberFormatException e) {
            return null;
        }
        JSONArray functions = new JSONArray();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            // both sets share the power code; every other key differs
            long value = i == 0 ? 1 : irid * 100L + i;
            JSONObject f = new JSONObject();
            f.put("index", i);
            f.put("name", FUNCTIONS[i]);
            f.put("function", FUNCTIONS[i]);
            f.put("value", value);
            f.put("code", new byte[]{0x26, 0x00, (byte) (value >> 8), (byte) value});
            functions.add(f);
        }
        JSONObject set = new JSONObject();
        set.put("functionList", functions);
        byte[] key = MessageDigest.getInstance("MD5").digest((STB_KEY_PREFIX + "r" + irid).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(set.toJSONString().getBytes("UTF-8"));
    }

    private static JSONObject item(String nameKey, String name, String idKey, long id) {
        JSONObject o = new JSONObject();
        o.put(nameKey, name);
        o.put(idKey, id);
        return o;
    }

    private static JSONArray list(JSONObject... items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.add(o);
        }
        return a;
    }
}
