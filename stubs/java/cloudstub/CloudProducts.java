// Stand-in for the app's cloud service: the product catalogue of the app manager (categories,
// products, product details, QR codes; the scene templates), written from the app's
// result classes. Requests come as plain JSON; replies carry "status" (0 = success).
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The catalogue under /appmanager/v1/: products of the simulated devices, grouped in categories. */
public class CloudProducts {

    public static final String PATH = "/appmanager/v1/";

    /** The top category the app asks for ("00000001") holds these categories. */
    public static final String TOP = "00000001";

    private final List<JSONObject> mCategories = new ArrayList<JSONObject>();

    /** categoryid -> products */
    private final Map<String, List<JSONObject>> mProducts = new LinkedHashMap<String, List<JSONObject>>();

    /** scenetype -> scene template */
    private final Map<String, JSONObject> mScenes = new LinkedHashMap<String, JSONObject>();

    public CloudProducts() {
        mScenes.put("1", JSON.parseObject("{scenetype:'1',name:'Lights',defaulticon:'',candelay:false,bliflist:['pwr'],"
                + "sceneactions:[{actionname:'All on',actionicon:'',blifrelated:[{blif:'pwr',defaultstatus:1}]},"
                + "{actionname:'All off',actionicon:'',blifrelated:[{blif:'pwr',defaultstatus:0}]}]}"));
        String plug = addCategory("c0000000000000000000000000000001", "Smart plugs", 1);
        addProduct(plug, "00000000000000000000000028270000", "Smart plug", "SP mini 3", 1);
        addProduct(plug, "00000000000000000000000020270000", "Smart plug", "SP mini", 2);
        String rm = addCategory("9f3a4da4c8746a6ae4abe7953f1c427c", "Remote hubs", 2);
        addProduct(rm, "0000000000000000000000002a270000", "Remote hub", "RM pro+", 1);
        addProduct(rm, "0000000000000000000000005fea0000", "RF switch", "RF touch switch", 2);
        String security = addCategory("c0000000000000000000000000000003", "Security and sensors", 3);
        addProduct(security, "00000000000000000000000022270000", "Security kit", "S1", 1);
        addProduct(security, "00000000000000000000000014270000", "Environment sensor", "A1", 2);
        String gateway = addCategory("c0000000000000000000000000000004", "Gateways and curtains", 4);
        addProduct(gateway, "000000000000000000000000984f0000", "Gateway", "Gateway", 1);
        addProduct(gateway, "00000000000000000000000039a00000", "Curtain (gateway)", "Curtain", 2);
        addProduct(gateway, "0000000000000000000000006c4f0000", "Curtain motor", "Curtain motor", 3);
        String music = addCategory("c0000000000000000000000000000005", "Music", 5);
        addProduct(music, "0000000000000000000000001f270000", "Music player", "MS1", 1);
        String virtual = addCategory("c0000000000000000000000000000006", "Virtual devices", 6);
        addProduct(virtual, "000000000000000000000000469c0000", "Weather", "Weather", 1);
        addProduct(virtual, "000000000000000000000000489c0000", "Text to speech", "TTS", 2);
        addProduct(virtual, "000000000000000000000000479c0000", "Human", "Human", 3);
    }

    private String addCategory(String id, String name, int rank) {
        JSONObject category = new JSONObject();
        category.put("categoryid", id);
        category.put("name", name);
        category.put("link", CloudImages.ICON_PATH + id + ".png"); // its picture
        category.put("rank", rank);
        mCategories.add(category);
        mProducts.put(id, new ArrayList<JSONObject>());
        return id;
    }

    private void addProduct(String category, String pid, String name, String model, int rank) {
        JSONObject product = new JSONObject();
        product.put("pid", pid);
        product.put("name", name);
        product.put("model", model);
        product.put("alias", "");
        product.put("shortcuticon", CloudImages.ICON_PATH + pid + ".png");
        product.put("rank", rank);
        mProducts.get(category).add(product);
    }

    /** The product as the detail and QR queries return it, or null. */
    public synchronized JSONObject productInfo(String pidOrModel) {
        for (List<JSONObject> list : mProducts.values()) {
            for (JSONObject product : list) {
                if (product.getString("pid").equals(pidOrModel) || product.getString("model").equals(pidOrModel)) {
                    JSONObject info = new JSONObject();
                    info.put("pid", product.getString("pid"));
                    info.put("name", product.getString("model"));
                    info.put("model", product.getString("model"));
                    info.put("shortcuticon", product.getString("shortcuticon"));
                    info.put("configpic", CloudImages.ICON_PATH + product.getString("pid") + "_config.png");
                    info.put("configtext", "Plug in the " + product.getString("model") + " and wait until its light blinks fast.");
                    info.put("resettext", "Hold the button for 6 seconds until the light blinks fast.");
                    info.put("beforecfgpurl", "");
                    info.put("cfgfailedurl", "");
                    JSONObject manual = new JSONObject();
                    manual.put("name", "User manual");
                    manual.put("url", "/help/index.html");
                    JSONArray intro = new JSONArray();
                    intro.add(manual);
                    info.put("introduction", intro);
                    info.put("ads", new JSONArray());
                    return info;
                }
            }
        }
        return null;
    }

    /** Answers one request (a GET carries its parameters in the query), or null for an unknown path. */
    synchronized JSONObject call(String path, String query, byte[] body) throws Exception {
        JSONObject p = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, "UTF-8"));
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String op = path.substring(PATH.length());
        JSONObject reply = new JSONObject();
        reply.put("status", 0);
        reply.put("msg", "ok");
        if (op.equals("product/directory")) {
            reply.put("categorylist", new JSONArray(new ArrayList<Object>(TOP.equals(p.getString("pricategoryid"))
                    ? mCategories : new ArrayList<JSONObject>())));
        } else if (op.equals("product/list")) {
            List<JSONObject> list = mProducts.get(p.getString("categoryid"));
            reply.put("productlist", new JSONArray(new ArrayList<Object>(list == null ? new ArrayList<JSONObject>() : list)));
        } else if (op.equals("product/detail") || op.equals("product/qrdetail")) {
            JSONObject info = productInfo(p.getString(op.equals("product/detail") ? "pid" : "qrcode"));
            if (info == null && op.equals("product/detail")) {
                reply.put("status", -1);
                reply.put("msg", "no such product");
            }
            reply.put("productinfo", info);
        } else if (op.equals("scene/detail")) { // a scene template: the interfaces its devices need, its actions
            JSONObject scene = mScenes.get(p.getString("scenetype"));
            reply.put("error", scene == null ? -1 : 0);
            reply.put("scenedetail", scene);
        } else if (op.equals("location/config")) { // the countries and provinces a family can be in
            reply.put("data", JSON.parseArray("[{country:'China',code:'CN',children:[{province:'Beijing',code:'BJ'},"
                    + "{province:'Guangdong',code:'GD'}]},{country:'United Kingdom',code:'GB'},{country:'United States',code:'US'}]"));
        } else {
            return null;
        }
        return reply;
    }
}
