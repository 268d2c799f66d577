/*
 * Forwards debug, info and error messages to android.util.Log only while the public switch mEnable
 * is on, and any code can change that switch at runtime.
 */
package cn.com.fennetec.smartplus.common;

import android.util.Log;

/**
 * The app's log, handed on to android.util.Log; it can be switched off as a whole.
 */
public class BLLog {

    public static boolean mEnable = true;

    public static void d(String tag, String msg) {
        if (mEnable) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (mEnable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (mEnable) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (mEnable) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
