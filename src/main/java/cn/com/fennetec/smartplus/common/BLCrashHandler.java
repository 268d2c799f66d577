/*
 * Records uncaught exceptions to disk before the app goes down. Callers use
 * getInstance().init(context) to install the one shared handler as the process-wide default,
 * keeping whatever handler was there before, and setLogSavePath to choose the folder. When a
 * thread dies, uncaughtException writes a report through BLFileUtils, then passes the same thread
 * and exception to the kept handler. The report holds the device model, SDK level, package name
 * and stack trace. Without a path nothing is written, but the exception is still handed on.
 */
package cn.com.fennetec.smartplus.common;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file in the log folder, then hands the
 * exception on to the handler that was there before.
 */
public class BLCrashHandler implements Thread.UncaughtExceptionHandler {

    private static BLCrashHandler mInstance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    private String mLogSavePath;

    private BLCrashHandler() {
    }

    public static synchronized BLCrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new BLCrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        // Skipping this when the handler is already the default stops a second init from storing
        // itself as the previous handler, which would make uncaughtException call itself without
        // end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogSavePath(String path) {
        mLogSavePath = path;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveLog(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveLog(Throwable ex) {
        if (mLogSavePath == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        printWriter.println("model: " + Build.MODEL + ", sdk: " + Build.VERSION.SDK_INT
                + ", package: " + (mContext == null ? "" : mContext.getPackageName()));
        ex.printStackTrace(printWriter);
        printWriter.flush();
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log";
        BLFileUtils.saveStringToFile(writer.toString(), mLogSavePath + File.separator + name);
    }
}
