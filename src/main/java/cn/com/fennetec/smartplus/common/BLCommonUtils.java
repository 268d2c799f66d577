/*
 * Static helpers shared by the app; the only fields are regular expressions compiled once. The hex
 * methods work in pairs, bytesToHexString with hexStringToByte and hexto10 with tenTo16_2. The
 * cloud url methods all build on BLApiUrls.CLOUD_NEW_BASE. Network, locale and device values are
 * read from the system at each call and never cached, so results follow the phone's current state.
 */
package cn.com.fennetec.smartplus.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.Toast;

import cn.com.fennetec.smartplus.http.data.BLApiUrls;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers used all over the app: hex conversion, network state, locale, toasts and url forms.
 */
public class BLCommonUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * An optional leading plus and 5 to 15 digits, with no spaces or dashes.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{5,15}$");

    /**
     * One CJK unified ideograph in the common range; used with find, so any single one counts.
     */
    private static final Pattern CN_CHAR = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * Lower-case hex, two digits per byte; null for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives 0 to 255, so (byte) -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads hex text (either case) into bytes; null for null.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd length drops the last character, e.g. "abc" gives one byte 0xab; a non-hex pair
        // throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // The pair is parsed as 0 to 255 and cast, so "ff" is stored as -1.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * A key or id that is sent as hex text, as bytes.
     */
    public static byte[] parseStringToByte(String str) {
        return hexStringToByte(str);
    }

    public static long hexto10(String hex) {
        // Throws NumberFormatException for null, non-hex text or a value past Long.MAX_VALUE.
        return Long.parseLong(hex, 16);
    }

    /**
     * The inverse of hexto10 for an 8 digit id: upper-case hex, padded to 8 digits.
     */
    public static String tenTo16_2(long value) {
        // e.g. 255 gives "000000FF"; values above 0xFFFFFFFF give more than 8 digits.
        return String.format("%08X", value);
    }

    public static boolean checkNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Connected, not merely connecting; no active network gives false.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values, e.g. 10.3 dp at density 2 is 20.6 +
        // 0.5, which gives 21.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void toastShow(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastShow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Product pictures come as paths on the cloud; full addresses are kept as they are.
     */
    public static String dnaKitIconUrl(String path) {
        // Null comes back as null.
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // A slash is added only when missing, so "img/a.png" and "/img/a.png" give the same
        // address.
        return BLApiUrls.CLOUD_NEW_BASE + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * The page of a product guide, shown in a web view, from its path on the cloud.
     */
    public static String dnaKitIconToWebViewUrl(String path) {
        return dnaKitIconUrl(path);
    }

    /**
     * Every cloud server the code names (the district ones with a %1$s part too) is reached through
     * the cloud base (BLApiUrls.CLOUD_NEW_BASE, the smartplus.cloud setting): the path is kept.
     */
    public static String getDistrictUrl(String url) {
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        return BLApiUrls.CLOUD_NEW_BASE + path;
    }

    /**
     * A MAC as the SDK keeps it (lower case, colon separated) from one written with or without colons.
     */
    public static String formatMac(String mac) {
        if (mac == null) {
            return null;
        }
        // e.g. "AA-BB-CC-DD-EE-FF" and "AABBCCDDEEFF" both give "aa:bb:cc:dd:ee:ff"; an odd length
        // leaves a last group of one character.
        String plain = getNoSplitMac(mac).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(plain, i, Math.min(i + 2, plain.length()));
        }
        return sb.toString();
    }

    public static String getNoSplitMac(String mac) {
        return mac == null ? null : mac.replace(":", "").replace("-", "");
    }

    /**
     * The phone's language and region, like "zh-CN" or "en-US"; sent to the cloud and used for
     * language folders.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // With no country, only the language is returned, e.g. "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static String getCountry() {
        // May be empty when the locale has no region.
        return Locale.getDefault().getCountry();
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Reads the context's resource configuration rather than Locale.getDefault, so it can
        // differ from getLanguage.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * A stable id of this phone (the Android id), or null when there is none.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The file path behind a picked picture: a file uri gives its path, a content uri the
     * MediaStore data column. Null when it cannot be found.
     */
    public static String getPhotoPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is treated as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A missing data column gives null; the finally block closes the cursor on every
                // path.
                return index < 0 ? null : cursor.getString(index);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether the phone has a camera that can be opened now (it is released at once).
     */
    public static boolean isCameraUseable() {
        // No cameras means false without trying to open one.
        if (Camera.getNumberOfCameras() <= 0) {
            return false;
        }
        Camera camera = null;
        try {
            // Camera.open fails with a RuntimeException when the camera is busy or denied, which
            // gives false.
            camera = Camera.open();
            return camera != null;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (camera != null) {
                // Released at once, so the check never keeps the camera from the caller.
                camera.release();
            }
        }
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isPhone(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    public static boolean isUrl(String str) {
        // The whole string must be a web address, not just contain one.
        return str != null && Patterns.WEB_URL.matcher(str).matches();
    }

    public static boolean strContainCNChar(String str) {
        return str != null && CN_CHAR.matcher(str).find();
    }

    public static String[] listToStrings(List<String> list) {
        // A null list throws.
        return list.toArray(new String[list.size()]);
    }

    /**
     * The text with every occurrence of changeText drawn in the given color.
     */
    public static SpannableStringBuilder setTextColor(String srcText, String changeText, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(srcText);
        // An empty changeText would match at every position and never advance, so the text is
        // returned uncoloured.
        if (changeText == null || changeText.isEmpty()) {
            return builder;
        }
        int start = srcText.indexOf(changeText);
        while (start >= 0) {
            builder.setSpan(new ForegroundColorSpan(color), start, start + changeText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after each match, so matches never overlap: "aaa" with "aa"
            // colours only the first two characters.
            start = srcText.indexOf(changeText, start + changeText.length());
        }
        return builder;
    }

    /**
     * The host of a url, or null when it is not one.
     */
    public static String urlHost(String url) {
        try {
            // Malformed or null input ends in an exception, which is returned as null.
            return new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The IP address a host name resolves to, or null when it does not resolve.
     */
    public static String hostInetAddress(String host) {
        try {
            // Looks the name up over the network and blocks until it answers; any failure gives
            // null.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
