// Stand-in for the app's cloud service: the image library (official "common" images and the users' "ownerlimit" ones),
// written from the app's own requests and result classes (imagelib ImageUrl, PicHttpMethod, FilterInfo, HttpResponse).
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Image records as the app adds them ({@code /imagelib/<lib>/add}, listed by {@code query} with "=" filters, removed by
 * {@code delete}); the official library starts with one button icon per button subtype (TV, STB, airCon) and one home
 * background, each the placeholder picture. Image files are uploaded ({@code upload}, multipart part "file", answering
 * the new "_id") and read back ({@code file?id=}).
 */
class CloudImages {

    static final String PATH = "/imagelib/";

    /** Where the pictures of the product catalogue and the plug's appliances are. */
    static final String ICON_PATH = "/icon/";

    private static byte[] sPlaceholder;

    private final List<JSONObject> mRecords = new ArrayList<JSONObject>();

    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    private int mLastFile;

    CloudImages() {
        for (String sub : new String[] {"TV", "STB", "airCon"}) {
            JSONObject r = new JSONObject();
            r.put("lib", "common");
            r.put("id", "btn-" + sub);
            r.put("url", PATH + "common/file?id=btn-" + sub);
            r.put("type", "offical-button");
            r.put("subtype", sub);
            r.put("userid", "offical");
            mRecords.add(r);
            mFiles.put("btn-" + sub, placeholder());
        }
        JSONObject home = new JSONObject();
        home.put("lib", "common");
        home.put("id", "home-default");
        home.put("url", PATH + "common/file?id=home-default");
        home.put("type", "offical-home");
        home.put("subtype", "default");
        home.put("userid", "offical");
        mRecords.add(home);
        mFiles.put("home-default", placeholder());
    }

    /** The picture of the official images and of the catalogue's and appliances' addresses: a plain grey square (PNG). */
    static synchronized byte[] placeholder() {
        if (sPlaceholder == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, 0x9e9e9e);
                }
            }
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                sPlaceholder = png.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sPlaceholder;
    }

    /** The file of {@code file?id=<id>}, null when there is none. */
    synchronized byte[] file(String query) {
        return query != null && query.startsWith("id=") ? mFiles.get(query.substring(3)) : null;
    }

    /** Answers a call; base is the service's address, before the library's own file urls. */
    synchronized JSONObject call(String path, String contentType, byte[] body, String base) throws IOException {
        String[] parts = path.substring(PATH.length()).split("/");
        if (parts.length != 2) {
            return null;
        }
        JSONObject reply = new JSONObject();
        reply.put("status", 0);
        if (parts[1].equals("upload")) {
            byte[] file = contentType == null ? null : CloudServer.Multipart.parse(contentType, body).getPart("file");
            if (file == null) {
                reply.put("status", -1);
            } else {
                String id = parts[0] + "-" + (++mLastFile);
                mFiles.put(id, file);
                reply.put("_id", id);
            }
            return reply;
        }
        JSONObject p = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
        if (parts[1].equals("add")) {
            p.put("lib", parts[0]);
            mRecords.add(p);
        } else if (parts[1].equals("delete")) {
            for (int i = mRecords.size() - 1; i >= 0; i--) {
                if (parts[0].equals(mRecords.get(i).getString("lib")) && mRecords.get(i).getString("id").equals(p.getString("id"))) {
                    mRecords.remove(i);
                }
            }
            mFiles.remove(p.getString("id"));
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
                    JSONObject shown = (JSONObject) r.clone();
                    if (r.getString("url") != null && r.getString("url").startsWith(PATH)) {
                        shown.put("url", base + r.getString("url"));
                    }
                    data.add(shown);
                }
            }
            reply.put("data", data);
        } else {
            return null;
        }
        return reply;
    }
}
