/*
 * Holds one third-party device type key and the 1/0 validity flag values.
 */
package cn.com.fennetec.smartplus.data;

public class ThirdDevConstants {

    public static final String TYPE_HIKVISION_YS = "hikvision_ys";

    public static class Validity {
        public static int ENABLE = 1;
        public static int UNABLE = 0;
    }
}
