// Stand-in for the IR code library of the app's cloud service (/irda/v1/...: brand lists, code sets
// of a brand, AC recognition, code downloads), with a small code data set of its own.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests carry plain JSON (or, for recognition, the captured IR frame as bytes); replies are
 * plain JSON. A code set is downloaded by GET from its "downloadurl", AES/CBC/PKCS5 encrypted
 * with a zero IV and the MD5 of the app's key prefix and the set's key (AC sets: the app's prefix
 * for "fixkey", TV sets: its prefix for "randkey"; both placeholders of the app).
 * <p>
 * Device types: 3 air conditioner, 1 TV. AC code sets are code files in the JSON format read by
 * cn.com.broadlink.blirdaconlib.BLIrdaConLib; TV code sets are {"functionList": [{index, name,
 * function, value, code (base64 IR frame)}]}. Recognition answers the AC sets that hold the captured
 * frame: an IR frame in BLIrdaConLib's format whose code is the set's and whose state (mode,
 * temperature, wind speed and direction) the set has; none when no set holds it.
 */
public class CloudIrda {

    static final String PATH = "/irda/v1/";

    private static final String CODE = PATH + "code/";

    private static final String AC_KEY_PREFIX = "YOUR_CODE_KEY_PREFIX";

    private static final String TV_KEY_PREFIX = "RM_CODE_KEY_PLACEHOLDER";

    private final JSONArray mBrands = JSON.parseArray("["
            + "{brandid:1,name:'Coolair',type:3,famousstatus:1},"
            + "{brandid:2,name:'Frostline',type:3,famousstatus:0},"
            + "{brandid:11,name:'Vistar',type:1,famousstatus:1},"
            + "{brandid:21,name:'Boxon',type:2,famousstatus:1}]");

    /** code set name to [brandid, device type, content] */
    private final JSONObject mSets = JSON.parseObject("{"
            + "'1001.gz':[1,3,{code:'0a1b2c',status_count:2,modes:[0,1,2,3,4],windspeeds:[0,1,2,3],winddirects:[0,1],min_temperature:16,max_temperature:30}],"
            + "'1002.gz':[1,3,{code:'0a1b2c',status_count:2,modes:[1,4],windspeeds:[0,1,2],winddirects:[0],min_temperature:17,max_temperature:30}],"
            + "'1003.gz':[2,3,{code:'0c0d0e',status_count:2,modes:[0,1,4],windspeeds:[0,1],winddirects:[0],min_temperature:18,max_temperature:28}],"
            + "'2001.gz':[11,1,{functionList:["
            + "{index:1,name:'power',function:'power',value:1,code:'JgAHAFRWcG93ZXINBQ=='},"
            + "{index:2,name:'volume_up',function:'volume_up',value:2,code:'JgALAFRWdm9sdW1lX3VwDQU='},"
            + "{index:3,name:'volume_down',function:'volume_down',value:3,code:'JgANAFRWdm9sdW1lX2Rvd24NBQ=='},"
            + "{index:4,name:'channel_up',function:'channel_up',value:4,code:'JgAMAFRWY2hhbm5lbF91cA0F'},"
            + "{index:5,name:'mute',function:'mute',value:5,code:'JgAGAFRWbXV0ZQ0F'},"
            + "{index:6,name:'up',function:'up',value:6,code:'JgAEAFRWdXANBQ=='},"
            + "{index:7,name:'1',function:'1',value:7,code:'JgADAFRWMQ0F'},"
            + "{index:8,name:'menu',function:'menu',value:8,code:'JgAGAFRWbWVudQ0F'}]}]}");

    /** Where users send the codes they learned anew for a TV set's keys. */
    static final String REVISE_PATH = "/publictv/user/revisedata";

    /** The revisions posted there ({userid, data: [{code, function, ircodeid}]}), oldest first. */
    private final JSONArray mRevisions = new JSONArray();

    /** Keeps a user's revised TV key codes. */
    synchronized byte[] revise(byte[] body) {
        mRevisions.add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        return CloudData.ok().toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** The revised TV key codes users sent. */
    public synchronized JSONArray getRevisions() {
        return JSON.parseArray(mRevisions.toJSONString());
    }

    /** Answers a request under {@link #PATH}: JSON bytes, the encrypted code set, or null if unknown. */
    synchronized byte[] answer(String path, byte[] body, String baseUrl) throws Exception {
        if (path.startsWith(CODE)) {
            JSONArray set = mSets.getJSONArray(path.substring(CODE.length()));
            if (set == null) {
                return null;
            }
            String name = path.substring(CODE.length());
            String prefix = set.getIntValue(1) == 3 ? AC_KEY_PREFIX : TV_KEY_PREFIX;
            return encrypt(prefix + key(name), set.getJSONObject(2).toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = CloudData.ok();
        String op = path.substring(PATH.length());
        if (op.equals("brand/list")) {
            int type = JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getIntValue("devtypeid");
            JSONArray list = new JSONArray();
            for (int i = 0; i < mBrands.size(); i++) {
                if (mBrands.getJSONObject(i).getIntValue("type") == type) {
                    list.add(mBrands.getJSONObject(i));
                }
            }
            reply.put("brand", list);
        } else if (op.equals("brand/classlist")) {
            int brand = JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getIntValue("brandid");
            reply.put("respbody", sets(brand, baseUrl));
        } else if (op.equals("ac/recognize")) {
            reply.put("respbody", recognize(body, baseUrl));
        } else {
            return null;
        }
        return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** The download list of a brand's sets. */
    private JSONObject sets(int brand, String baseUrl) {
        JSONArray list = new JSONArray();
        for (String name : mSets.keySet()) {
            if (mSets.getJSONArray(name).getIntValue(0) == brand) {
                list.add(download(name, baseUrl));
            }
        }
        JSONObject respbody = new JSONObject();
        respbody.put("downloadinfo", list);
        return respbody;
    }

    /**
     * The download list of the AC sets that hold the frame: 0x26, repeat count, body length (2 bytes,
     * little endian), body, 0x0d 0x05; the body is the set's code, then button, status, mode,
     * temperature, wind speed, wind direction, hour, minute, frequency and a checksum (low 8 bits of
     * the sum of the bytes before it).
     */
    private JSONObject recognize(byte[] frame, String baseUrl) {
        JSONArray list = new JSONArray();
        int length = frame.length < 4 ? 0 : (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
        if (length >= 10 && frame.length == length + 6 && (frame[0] & 0xff) == 0x26) {
            int sum = 0;
            for (int i = 4; i < length + 3; i++) {
                sum += frame[i] & 0xff;
            }
            int state = length - 6; // where the button is: the code fills the body before it
            StringBuilder code = new StringBuilder();
            for (int i = 4; i < state; i++) {
                code.append(String.format("%02x", frame[i] & 0xff));
            }
            for (String name : mSets.keySet()) {
                JSONObject set = mSets.getJSONArray(name).getJSONObject(2);
                if ((sum & 0xff) == (frame[length + 3] & 0xff) && code.toString().equals(set.getString("code"))
                        && set.getJSONArray("modes").contains((int) frame[state + 2])
                        && frame[state + 3] >= set.getIntValue("min_temperature")
                        && frame[state + 3] <= set.getIntValue("max_temperature")
                        && set.getJSONArray("windspeeds").contains((int) frame[state + 4])
                        && set.getJSONArray("winddirects").contains((int) frame[state + 5])) {
                    list.add(download(name, baseUrl));
                }
            }
        }
        JSONObject respbody = new JSONObject();
        respbody.put("downloadinfo", list);
        return respbody;
    }

    private static JSONObject download(String name, String baseUrl) {
        JSONObject item = new JSONObject();
        item.put("name", name);
        item.put("downloadurl", baseUrl + CODE + name);
        item.put("fixkey", key(name));
        item.put("randkey", key(name));
        return item;
    }

    private static String key(String name) {
        return "k" + name.substring(0, name.indexOf('.'));
    }

    private static byte[] encrypt(String keyText, byte[] data) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
