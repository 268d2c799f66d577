/*
 * Global static settings: a constant beta flag, plus screen sizes and a room-refresh flag that
 * start at zero or false.
 */
package cn.com.fennetec.smartplus.common.app;

public class BLSettings {
    public static final boolean IS_BATE_VERSION = false;  // 是否是Bete版本
    public static int NAVIGATION_HEIGHT = 0; // 底部虚拟键高度
    public static int STATUS_HEIGHT = 0;
    public static int P_WIDTH = 0;
    public static int P_HEIGHT = 0;
    public static boolean MEED_REFRESH_ROOM = false;

}
