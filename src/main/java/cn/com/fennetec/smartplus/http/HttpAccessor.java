/*
 * Sends one request per call over HttpURLConnection and returns the reply in the form the caller
 * picks. execute runs access, which resets mStoped and calls openConnection to build the URL,
 * headers and body for mMethod. access then checks for status 200 and reads the body until the end
 * or a stop, and parse converts the bytes. Any exception is logged by onException and execute
 * returns null, so callers see failure, stop and an empty typed reply alike as null. mStoped and
 * mConnection are shared with stop(), which may run on another thread; getHttpClient serves
 * subclasses that use the Apache client instead.
 */
package cn.com.fennetec.smartplus.http;

import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP access to the cloud. The head object's non-null fields are sent as request headers.
 * Mode {@link #METHOD_POST}: the parameter is the body (byte[] as is, a String as UTF-8 text, any
 * other object as JSON). Mode {@link #METHOD_GET}: the parameter's fields form the query string.
 * Mode {@link #METHOD_POST_FILE}: the parameter's fields are sent as a multipart form, File and
 * byte[] fields as binary parts (a byte[] or String parameter is sent as the plain body). The reply is returned as byte[], String, or parsed from JSON into the given class.
 */
public class HttpAccessor {

    private static final String TAG = "HttpAccessor";

    /**
     * Mode constants for mMethod. A subclass fixes one in its constructor, and openConnection
     * branches on it.
     */
    public static final int METHOD_POST = 1;

    public static final int METHOD_GET = 2;

    public static final int METHOD_POST_FILE = 3;

    /**
     * 10 s to connect and 30 s between reads, used by both the HttpURLConnection and the Apache
     * client.
     */
    protected static final int CONNECT_TIMEOUT = 10 * 1000;

    protected static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Separates the multipart parts. It must match the boundary given in the Content-Type header,
     * and no field content may contain it.
     */
    private static final String BOUNDARY = "----BLFormBoundary7MA4YWxkTrZu0gW";

    private static final int BUFF_SIZE = 8192;

    protected Context mContext;

    protected int mMethod;

    protected Handler mHandler;

    /**
     * Volatile, so a stop() from another thread is seen by the read loops at their next chunk.
     */
    protected volatile boolean mStoped = false;

    /** Request of the Apache client, for subclasses that send through {@link #getHttpClient()}. */
    protected HttpRequestBase mHttpRequest;

    /**
     * The connection of the request in progress, kept so stop() can disconnect it.
     */
    protected HttpURLConnection mConnection;

    /**
     * When on, the URL, the request text and the reply text all go to the debug log.
     */
    private boolean mEnableJsonLog = false;

    public HttpAccessor(Context context, int method) {
        mContext = context;
        mMethod = method;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Same as the four-argument form, with no headers.
     */
    public <T> T execute(String url, Object param, Class<T> returnType) {
        return execute(url, null, param, returnType);
    }

    public <T> T execute(String url, Object headParam, Object param, Class<T> returnType) {
        try {
            // data is null only when the request was stopped. The mStoped check also drops a reply
            // that finished just as stop() was called.
            byte[] data = access(url, headParam, param);
            if (data == null || mStoped) {
                return null;
            }
            return parse(data, returnType);
        } catch (Exception e) {
            onException(e);
        }
        return null;
    }

    /** Sends the request and returns the reply body, or null when stopped. */
    protected byte[] access(String url, Object headParam, Object param) throws Exception {
        // Reset at each start, so a stop() made before this call is forgotten.
        mStoped = false;
        HttpURLConnection conn = openConnection(url, headParam, param);
        mConnection = conn;
        InputStream in = null;
        try {
            int code = conn.getResponseCode();
            // Any final status other than 200 (204 included) becomes a SocketException carrying
            // the code, which execute logs and turns into null.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SocketException("Status Code : " + code);
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFF_SIZE];
            int len;
            while (!mStoped && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // A stop during the read discards the bytes already read.
            return mStoped ? null : out.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Runs on success, failure and stop alike, so each call releases its own connection.
            conn.disconnect();
        }
    }

    /** Opens the connection, sets the headers and writes the body for the accessor's mode. */
    protected HttpURLConnection openConnection(String url, Object headParam, Object param) throws Exception {
        // Only GET puts the parameter into the URL; the other modes send it as a body.
        if (mMethod == METHOD_GET && param != null) {
            String query = toQuery(param);
            if (query.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
        }
        if (mEnableJsonLog) {
            Log.d(TAG, url);
        }
        // URLs starting with http are passed through BLCommonUtils.getDistrictUrl first; other
        // strings are opened as they are.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("http") ? BLCommonUtils.getDistrictUrl(url) : url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // A Map gives its entries as headers, skipping null keys and values. Any other object
        // gives its non-null fields, each named after the field, with String.valueOf values.
        if (headParam instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) headParam).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    conn.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        } else if (headParam != null) {
            for (Field field : DataParseUtils.getFields(headParam.getClass(), Object.class)) {
                field.setAccessible(true);
                Object value = field.get(headParam);
                if (value != null) {
                    conn.setRequestProperty(field.getName(), String.valueOf(value));
                }
            }
        }
        // The method, headers and properties must all be set before getOutputStream, because
        // opening the stream starts the connection and later settings are refused.
        if (mMethod == METHOD_GET) {
            conn.setRequestMethod("GET");
        } else if (mMethod == METHOD_POST_FILE && param != null && !(param instanceof byte[])
                && !(param instanceof String)) {
            // Only a real object goes as multipart. In METHOD_POST_FILE, a null, byte[] or String
            // parameter falls through to the plain-body branch below.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = conn.getOutputStream();
            writeMultipart(out, param);
            out.close();
        } else {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            byte[] body;
            if (param == null) {
                // A POST with no parameter sends an empty body and no Content-Type header.
                body = new byte[0];
            } else if (param instanceof byte[]) {
                body = (byte[]) param;
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            } else {
                // A String is sent as it is, so text already in JSON is not quoted again; other
                // objects go through fastjson.
                String text = param instanceof String ? (String) param : JSON.toJSONString(param);
                if (mEnableJsonLog) {
                    Log.d(TAG, text);
                }
                body = text.getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            }
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        return conn;
    }

    /**
     * Builds name=value pairs from the non-null fields, both URL-encoded as UTF-8 and joined by &:
     * a field city = "a b" plus a null field gives "city=a+b". Values pass through String.valueOf,
     * so a list is sent as its toString text.
     */
    private String toQuery(Object param) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Field field : DataParseUtils.getFields(param.getClass(), Object.class)) {
            field.setAccessible(true);
            Object value = field.get(param);
            if (value != null) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(field.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Each non-null field becomes one part: a boundary line, a Content-Disposition naming the
     * field, a Content-Type line, a blank line, the content and a closing CRLF. byte[] and File
     * contents go as octet-stream, and the File part also gives the file name; everything else
     * goes as UTF-8 text.
     */
    private void writeMultipart(OutputStream out, Object param) throws Exception {
        if (param != null) {
            for (Field field : DataParseUtils.getFields(param.getClass(), Object.class)) {
                field.setAccessible(true);
                Object value = field.get(param);
                if (value == null) {
                    continue;
                }
                StringBuilder head = new StringBuilder();
                head.append("--").append(BOUNDARY).append("\r\n");
                if (value instanceof byte[]) {
                    head.append("Content-Disposition: form-data; name=\"").append(field.getName()).append("\"\r\n");
                    head.append("Content-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes("UTF-8"));
                    out.write((byte[]) value);
                } else if (value instanceof File) {
                    File file = (File) value;
                    head.append("Content-Disposition: form-data; name=\"").append(field.getName())
                            .append("\"; filename=\"").append(file.getName()).append("\"\r\n");
                    head.append("Content-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes("UTF-8"));
                    // The file is copied in 8192-byte chunks rather than read whole, and it is
                    // closed even when a write fails.
                    FileInputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[BUFF_SIZE];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    head.append("Content-Disposition: form-data; name=\"").append(field.getName()).append("\"\r\n");
                    head.append("Content-Type: text/plain; charset=utf-8\r\n\r\n");
                    out.write(head.toString().getBytes("UTF-8"));
                    out.write(String.valueOf(value).getBytes("UTF-8"));
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // The closing delimiter is always written, so an object with no non-null fields still
        // sends a valid empty form.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    @SuppressWarnings("unchecked")
    protected <T> T parse(byte[] data, Class<T> returnType) throws Exception {
        // A null returnType yields null even for a good reply, for callers that need no result.
        if (returnType == null) {
            return null;
        }
        if (returnType == byte[].class) {
            return (T) data;
        }
        String json = new String(data, "UTF-8");
        if (mEnableJsonLog) {
            Log.d(TAG, json);
        }
        // String results come back even when empty; only the parsed types turn empty text into
        // null.
        if (returnType == String.class) {
            return (T) json;
        }
        if (json.length() == 0) {
            return null;
        }
        // Parsing failures throw here, and execute turns them into null.
        return JSON.parseObject(json, returnType);
    }

    /** Apache client for subclasses that build their own {@link #mHttpRequest}. */
    protected HttpClient getHttpClient() {
        // Uses the same timeouts as the HttpURLConnection path.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(READ_TIMEOUT).build();
        // Every cloud host goes to the one base of the smartplus.cloud setting, the path kept.
        final HttpHost cloud = HttpHost.create(BLApiUrls.CLOUD_NEW_BASE);
        // A plain-HTTP connection manager: the default one loads the TLS socket factory, which the
        // older org.apache.http classes of the Android platform break (NoSuchFieldError).
        return HttpClientBuilder.create().setDefaultRequestConfig(config).setConnectionManager(
                new org.apache.http.impl.conn.BasicHttpClientConnectionManager(org.apache.http.config.RegistryBuilder
                        .<org.apache.http.conn.socket.ConnectionSocketFactory>create().register("http",
                                org.apache.http.conn.socket.PlainConnectionSocketFactory.getSocketFactory()).build()))
                .setRoutePlanner(new HttpRoutePlanner() {
            @Override
            public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
                return new HttpRoute(cloud);
            }
        }).build();
    }

    /** Stops a running request; the pending execute returns null. */
    public void stop() {
        // Set first so the read loops stop at their next check. abort and disconnect then break a
        // blocked read, whose exception execute logs before returning null.
        mStoped = true;
        if (mHttpRequest != null) {
            mHttpRequest.abort();
        }
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    public void enableJsonLog(boolean flag) {
        mEnableJsonLog = flag;
    }

    /**
     * String.valueOf keeps a null message from reaching Log.e. Subclasses route their own errors
     * here too.
     */
    protected void onException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
