// Stand-in for the device SDK's own URL table, written from the app's callers (not the vendor's code).
package cn.com.broadlink.base;

/**
 * URLs of the SDK's app-manager service. The host is the cloud stand-in named by the system
 * property "smartplus.cloud" (default http://127.0.0.1:18080).
 */
public class BLApiUrls {

    public static String baseUrl() {
        String url = System.getProperty("smartplus.cloud", "http://127.0.0.1:18080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static class APPManager {

        /** A bare path such as "/appmanager/x" or "x" resolved against the cloud base URL. */
        public static String getAPPManagerCommonUrl(String path) {
            return baseUrl() + (path.startsWith("/") ? path : "/" + path);
        }
    }
}
