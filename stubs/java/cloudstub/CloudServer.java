// Stand-in for the app's cloud service (family, room, module, member, authority, user data,
// picture, peak price, smart plug appliance, on/off history and IR code endpoints, the help pages; the product
// catalogue in CloudProducts; the S1 kits' part in S1Cloud; the weather in CloudWeather), written from the app's own requests and result classes. Runs on this machine.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small HTTP server on 127.0.0.1 (port from the system property {@value #PROPERTY_PORT}, default
 * {@value #DEFAULT_PORT}) that answers the app's cloud requests from data kept in memory.
 * <p>
 * A request is prepared by GET /appfront/v1/timestamp, which hands out a timestamp and a 16-byte
 * AES key (hex). Every other request sends that timestamp as a header and its JSON body encrypted
 * with the key (see {@link #decrypt}), either as the whole body or, for uploads, as the "text" part
 * of a multipart form beside a "picdata" file part.
 * Replies are plain JSON with "error" (0 = success) and "msg". The sign header is not checked.
 */
public class CloudServer {

    public static final String PROPERTY_PORT = "smartplus.cloud.port";

    /** Without a port setting the server takes a free port and points the app at it. */
    public static final int DEFAULT_PORT = 0;

    private static boolean sSetsCloudBase;

    private static final byte[] ZERO_IV = new byte[16];

    private static CloudServer sInstance;

    private final HttpServer mServer;

    private final int mPort;

    private final CloudData mData = new CloudData();

    private final CloudProducts mProducts = new CloudProducts();
    private final CloudIrda mIrda = new CloudIrda();

    private final CloudStb mStb = new CloudStb();

    private final CloudCurtain mCurtain = new CloudCurtain();

    /** The feedback reports posted to /feedback/report (RM code sets, custom providers and channels), in order. */
    private final List<JSONObject> mFeedback = new ArrayList<JSONObject>();
    private final CloudImages mImages = new CloudImages();
    private final S1Cloud mS1 = new S1Cloud();
    private final CloudWeather mWeather = new CloudWeather();

    private final Map<String, byte[]> mKeys = new HashMap<String, byte[]>();

    private final SecureRandom mRandom = new SecureRandom();

    private long mLastTimestamp;

    private CloudServer(HttpServer server, int port) {
        mServer = server;
        mPort = port;
    }

    /**
     * Starts the server once per JVM and returns it; later calls return the same instance. When
     * the port is already taken (the server runs in another process) an instance without a
     * server of its own is returned.
     */
    public static synchronized CloudServer start() {
        if (sInstance != null) {
            return sInstance;
        }
        int port = Integer.getInteger(PROPERTY_PORT, DEFAULT_PORT);
        HttpServer server = null;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.err.println("CloudServer: port " + port + " in use, using the server already there");
        } catch (IOException e) {
            throw new IllegalStateException("CloudServer: cannot open port " + port, e);
        }
        if (server != null) {
            port = server.getAddress().getPort();
            if (System.getProperty("smartplus.cloud") == null || sSetsCloudBase) {
                System.setProperty("smartplus.cloud", "http://127.0.0.1:" + port);
                sSetsCloudBase = true;
            }
        }
        final CloudServer cloud = new CloudServer(server, port);
        if (server != null) {
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    cloud.handle(exchange);
                }
            });
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "CloudServer");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        sInstance = cloud;
        return cloud;
    }

    /** A device reporting a switch (pwr 1 on, 0 off) to the cloud, kept for the on/off history. */
    public static synchronized void deviceReport(String mac, long time, int pwr) {
        if (sInstance != null) {
            sInstance.mData.addSwitchEvent(mac, time, pwr);
        }
    }

    /** Stops the server started by {@link #start()}; the next start() begins with empty data. */
    public static synchronized void stop() {
        if (sInstance != null && sInstance.mServer != null) {
            sInstance.mServer.stop(0);
        }
        sInstance = null;
    }

    public int getPort() {
        return mPort;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mPort;
    }

    /** The S1 kits' part: sensor types, history and rules. */
    public S1Cloud getS1() {
        return mS1;
    }

    /** The in-memory data, e.g. to add authorities or look at what the app posted. */
    public CloudData getData() {
        return mData;
    }

    /** The feedback reports posted so far, in order. */
    public List<JSONObject> getFeedback() {
        synchronized (mFeedback) {
            return new ArrayList<JSONObject>(mFeedback);
        }
    }

    /** The IR code library, e.g. to make recognition find nothing. */
    public CloudIrda getIrda() {
        return mIrda;
    }

    /** The base URL the request reached this server by (its Host header), for the download addresses it answers. */
    private String baseOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + mPort);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith(CloudIrda.PATH)) {
                byte[] answer = mIrda.answer(path, body, baseOf(exchange));
                if (answer == null) {
                    answer = mStb.answer(path, body);
                }
                send(exchange, answer == null ? 404 : 200, "application/octet-stream", answer == null ? new byte[0] : answer);
                return;
            } else if (path.equals(CloudIrda.REVISE_PATH)) {
                send(exchange, 200, "application/json;charset=utf-8", mIrda.revise(body));
                return;
            } else if (path.startsWith(CloudCurtain.PATH)) {
                byte[] answer = mCurtain.answer(path, body, baseOf(exchange));
                send(exchange, answer == null ? 404 : 200, "application/octet-stream", answer == null ? new byte[0] : answer);
                return;
            } else if (path.equals("/feedback/report")) {
                synchronized (mFeedback) {
                    mFeedback.add(JSON.parseObject(new String(body, "UTF-8")));
                }
                reply = CloudData.ok();
            } else if (path.equals("/appfront/v1/timestamp")) {
                reply = newTimestamp();
            } else if (path.startsWith(CloudData.PIC_PATH) && "GET".equals(exchange.getRequestMethod())) {
                byte[] pic = mData.getPicture(path.substring(CloudData.PIC_PATH.length()));
                if (pic == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, pictureType(pic), pic);
                }
                return;
            } else if (path.startsWith(CloudImages.ICON_PATH) && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "image/png", CloudImages.placeholder());
                return;
            } else if (helpPage(path) != null) {
                send(exchange, 200, "text/html;charset=utf-8", helpPage(path).getBytes("UTF-8"));
                return;
            } else if (path.startsWith("/sensor/")) {
                byte[] s1 = mS1.handle(path, exchange.getRequestHeaders(), body);
                send(exchange, s1 == null ? 404 : 200, "application/octet-stream", s1 == null ? new byte[0] : s1);
                return;
            } else if (path.equals(CloudWeather.PATH)) {
                reply = mWeather.call(body, System.currentTimeMillis());
            } else if (path.startsWith(CloudImages.PATH)) {
                if (path.endsWith("/file")) {
                    byte[] file = mImages.file(exchange.getRequestURI().getQuery());
                    send(exchange, file == null ? 404 : 200, file == null ? "text/plain" : pictureType(file), file == null ? new byte[0] : file);
                    return;
                }
                reply = mImages.call(path, exchange.getRequestHeaders().getFirst("Content-Type"), body, getBaseUrl());
            } else {
                reply = path.startsWith(CloudProducts.PATH) ? mProducts.call(path, exchange.getRequestURI().getQuery(), body) : null;
                if (reply == null) { // the rest of /appmanager/ (the plug's appliance list) is the family data's
                    reply = handleCall(exchange, path, body);
                }
            }
        } catch (Exception e) {
            reply = CloudData.error(-1, String.valueOf(e.getMessage()));
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json;charset=utf-8", reply.toJSONString().getBytes("UTF-8"));
        }
    }

    /** The help pages the app opens (Help of the "me" page and the side menu; the voice assistant's), or null. */
    private static String helpPage(String path) {
        if (path.equals("/help/index.html")) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body><h1>Help</h1>"
                    + "<p>Add a device: on the home page tap Add device (or + and then Add device), type or scan the code on the"
                    + " device and follow the steps.</p><p>Tap a module on the home page to control its device.</p></body></html>";
        } else if (path.equals("/help/alexa.html")) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Voice assistant</title></head><body><h1>Voice assistant</h1>"
                    + "<p>Link this account in your voice assistant's app, then ask it to find your devices.</p></body></html>";
        }
        return null;
    }

    /** The type of a picture by its first bytes: PNG, JPEG, else plain bytes. */
    private static String pictureType(byte[] data) {
        if (data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P') {
            return "image/png";
        }
        return data.length > 1 && data[0] == (byte) 0xff && data[1] == (byte) 0xd8 ? "image/jpeg" : "application/octet-stream";
    }

    private JSONObject handleCall(HttpExchange exchange, String path, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] text = body;
        byte[] picture = null;
        String pictureName = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Multipart form = Multipart.parse(contentType, body);
            text = form.getPart("text");
            picture = form.getPart("picdata");
            pictureName = form.getFileName("picdata");
        }
        JSONObject param = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if ("GET".equals(exchange.getRequestMethod()) && query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                param.put(java.net.URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        if (text != null && text.length > 0) {
            byte[] key;
            synchronized (mKeys) {
                key = mKeys.get(exchange.getRequestHeaders().getFirst("timestamp"));
            }
            if (key == null) {
                return CloudData.error(-1, "unknown timestamp");
            }
            String json = decrypt(key, text);
            if (json.length() > 0) {
                param = JSON.parseObject(json);
            }
        }
        CloudData.Call call = new CloudData.Call();
        call.path = path;
        call.param = param;
        call.userid = exchange.getRequestHeaders().getFirst("userid");
        call.familyid = exchange.getRequestHeaders().getFirst("familyid");
        call.headers = exchange.getRequestHeaders();
        call.picture = picture;
        call.pictureName = pictureName;
        String host = exchange.getRequestHeaders().getFirst("Host");
        call.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + mPort);
        return mData.call(call);
    }

    private JSONObject newTimestamp() {
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        String timestamp;
        synchronized (mKeys) {
            long now = Math.max(System.currentTimeMillis(), mLastTimestamp + 1);
            mLastTimestamp = now;
            timestamp = String.valueOf(now);
            mKeys.put(timestamp, key);
        }
        JSONObject reply = CloudData.ok();
        reply.put("timestamp", timestamp);
        reply.put("key", toHex(key));
        return reply;
    }

    /**
     * Reverses the app's encryption of a request body (common.BLEncryptUtils.aesNoPadding): AES/CBC
     * with a zero IV and no padding, the text filled with zero bytes up to whole blocks.
     */
    static String decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_IV));
        byte[] plain = cipher.doFinal(data);
        int len = plain.length;
        while (len > 0 && plain[len - 1] == 0) {
            len--;
        }
        return new String(plain, 0, len, "UTF-8");
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** The parts of a multipart/form-data body, by field name. */
    static class Multipart {

        private final Map<String, byte[]> mParts = new HashMap<String, byte[]>();

        private final Map<String, String> mFileNames = new HashMap<String, String>();

        static Multipart parse(String contentType, byte[] body) throws IOException {
            Multipart form = new Multipart();
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
                int next = indexOf(body, delimiter, start);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, "UTF-8");
                byte[] content = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                String name = attribute(head, "name");
                if (name != null) {
                    form.mParts.put(name, content);
                    String fileName = attribute(head, "filename");
                    if (fileName != null) {
                        form.mFileNames.put(name, fileName);
                    }
                }
                pos = next;
            }
            return form;
        }

        byte[] getPart(String name) {
            return mParts.get(name);
        }

        String getFileName(String name) {
            return mFileNames.get(name);
        }

        private static String attribute(String head, String name) {
            String key = " " + name + "=\"";
            int i = head.indexOf(key);
            if (i < 0) {
                key = ";" + name + "=\"";
                i = head.indexOf(key);
            }
            if (i < 0) {
                return null;
            }
            int start = i + key.length();
            return head.substring(start, head.indexOf('"', start));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
