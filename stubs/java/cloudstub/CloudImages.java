// Stand-in for the app's cloud service: the image library (official "common" images and the users' "ownerlimit" ones),
// written from the app's own requests and result classes (imagelib ImageUrl, PicHttpMethod, FilterInfo, HttpResponse).
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Image records as the app adds them ({@code /imagelib/<lib>/add}, listed by {@code query} with "=" filters, removed by
 * {@code delete}); the official library starts with one button icon per button subtype (TV, STB, airCon).
 */
class CloudImages {

    static final String PATH = "/imagelib/";

    private final List<JSONObject> mRecords = new ArrayList<JSONObject>();

    CloudImages() {
        for (String sub : new String[] {"TV", "STB", "airCon"}) {
            JSONObject r = new JSONObject();
            r.put("lib", "common");
            r.put("id", "btn-" + sub);
            r.put("url", "/appfront/v1/pic/btn-" + sub + ".png");
            r.put("type", "offical-button");
            r.put("subtype", sub);
            r.put("userid", "offical");
            mRecords.add(r);
        }
    }

    synchronized JSONObject call(String path, byte[] body) {
        String[] parts = path.substring(PATH.length()).split("/");
        if (parts.length != 2) {
            return null;
        }
        JSONObject p = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        reply.put("status", 0);
        if (parts[1].equals("add")) {
            p.put("lib", parts[0]);
            mRecords.add(p);
        } else if (parts[1].equals("delete")) {
            for (int i = mRecords.size() - 1; i >= 0; i--) {
                if (parts[0].equals(mRecords.get(i).getString("lib")) && mRecords.get(i).getString("id").equals(p.getString("id"))) {
                    mRecords.remove(i);
                }
            }
        } else if (parts[1].equals("query")) {
            JSONArray data = new JSONArray();
            JSONArray filters = p.getJSONArray("filters");
            for (JSONObject r : mRecords) {
                boolean match = parts[0].equals(r.getString("lib"));
                for (int i = 0; filters != null && i < filters.size(); i++) {
                    JSONObject f = filters.getJSONObject(i);
                    match &= !"=".equals(f.getString("filtertype")) || f.getJSONArray("v").contains(r.getString(f.getString("k")));
                }
                if (match) {
                    data.add(r);
                }
            }
            reply.put("data", data);
        } else {
            return null;
        }
        return reply;
    }
}
