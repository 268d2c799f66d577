// Stand-in for the app's cloud service: the curtain-motor part (brands, types, controller scripts) the RF blind
// screens ask for under /wister/v1/, written from the app's own requests and result classes.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Curtain motors (device type 4): the brand Fennetec (422) with the version WSERQ (2021) and the brand Recmad (474)
 * with the version RECMAD Series (2238). A version's controller script is downloaded by GET from
 * {@value #SCRIPT_PATH}versionid, AES/CBC/PKCS5 with a zero IV and the key MD5(prefix + randkey), the prefix being
 * the one RMBlindTypeListActivity decrypts with (a placeholder there, kept as is). Requests are plain JSON.
 */
class CloudCurtain {

    static final String PATH = "/wister/v1/";

    static final String SCRIPT_PATH = PATH + "script/";

    private static final String KEY_PREFIX = "YOUR_KEY_PREFIX";

    private final JSONArray mBrands = JSON.parseArray("[{brand:'Fennetec',brandid:422,"
            + "version:[{version:'WSERQ',versionid:2021}]},"
            + "{brand:'Recmad',brandid:474,version:[{version:'RECMAD Series',versionid:2238}]}]");

    /** Answers a request under {@value #PATH} (download addresses on baseUrl): JSON bytes, a script, or null. */
    byte[] answer(String path, byte[] body, String baseUrl) throws Exception {
        if (path.startsWith(SCRIPT_PATH)) {
            return script(path.substring(SCRIPT_PATH.length()));
        }
        JSONObject p = body.length > 0 ? JSON.parseObject(new String(body, "UTF-8")) : new JSONObject();
        JSONObject reply = CloudData.ok();
        JSONObject respbody = new JSONObject();
        String op = path.substring(PATH.length());
        if (op.equals("curtain/brand")) {
            JSONArray brands = new JSONArray();
            for (Object b : mBrands) {
                JSONObject brand = new JSONObject();
                brand.put("brand", ((JSONObject) b).getString("brand"));
                brand.put("brandid", ((JSONObject) b).getIntValue("brandid"));
                brands.add(brand);
            }
            respbody.put("brand", brands);
        } else if (op.equals("curtain/type")) {
            JSONObject brand = brand(p.getIntValue("brandid"));
            respbody.put("version", brand == null ? new JSONArray() : brand.getJSONArray("version"));
        } else if (op.equals("curtain/scripturl")) {
            JSONArray downloads = new JSONArray();
            JSONObject brand = brand(p.getIntValue("brandid"));
            for (int i = 0; brand != null && i < brand.getJSONArray("version").size(); i++) {
                int versionid = brand.getJSONArray("version").getJSONObject(i).getIntValue("versionid");
                if (versionid == p.getIntValue("versionid")) {
                    JSONObject d = new JSONObject();
                    d.put("name", versionid + ".script");
                    d.put("downloadurl", baseUrl + SCRIPT_PATH + versionid);
                    d.put("randkey", "c" + versionid);
                    downloads.add(d);
                }
            }
            respbody.put("downloadinfo", downloads);
        } else {
            return null;
        }
        reply.put("respbody", respbody);
        return reply.toJSONString().getBytes("UTF-8");
    }

    private JSONObject brand(int brandid) {
        for (Object b : mBrands) {
            if (((JSONObject) b).getIntValue("brandid") == brandid) {
                return (JSONObject) b;
            }
        }
        return null;
    }

    /** The encrypted controller script of a version: its name and the interfaces it drives, or null. */
    private byte[] script(String id) throws Exception {
        String version = null;
        for (Object b : mBrands) {
            for (Object v : ((JSONObject) b).getJSONArray("version")) {
                if (String.valueOf(((JSONObject) v).getIntValue("versionid")).equals(id)) {
                    version = ((JSONObject) v).getString("version");
                }
            }
        }
        if (version == null) {
            return null;
        }
        JSONObject script = new JSONObject();
        script.put("version", version);
        script.put("params", JSON.parseArray("['curtain_pair','curtain_postion','curtain_stop']"));
        byte[] key = MessageDigest.getInstance("MD5").digest((KEY_PREFIX + "c" + id).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(script.toJSONString().getBytes("UTF-8"));
    }
}
