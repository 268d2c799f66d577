/*
 * Holds the app's folder paths in static fields, which stay null until init(context) has run, so
 * init must run before any path is read. init sets BASE_PATH first, then folder() creates each
 * subfolder beneath it. The H5 and script paths are asked from the SDK on each call instead of
 * being stored.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.common.BLCommonUtils;

import java.io.File;
import java.util.Locale;

/**
 * The app's folders. init(context) sets them under the app's external files folder (its internal files
 * folder when there is no external one) and creates them. Device UI (H5) pages and scripts live where
 * the SDK keeps them.
 */
public class BLStorageUtils {

    public static String BASE_PATH;
    public static String CACHE_PATH;
    public static String TEMP_PATH;
    public static String CRASH_LOG_PATH;
    /**
     * Downloaded IR code files of cloud AC matching.
     */
    public static String CONCODE_PATH;
    /**
     * Grey copies of module icons, shown while a device is offline.
     */
    public static String OFF_LINE_ICON;
    public static String PRODUCT_INFO_PATH;
    public static String PRODUCT_LIST_PATH;
    public static String S1_PATH;
    /**
     * Device scripts: the SDK's script folder in the external cache ("let/script").
     */
    public static String SCRIPTS_PATH;

    /**
     * The start page of a device UI, inside its H5 folder.
     */
    private static final String H5_INDEX = "index.html";

    /**
     * The page that selects a device command (for scenes), inside its H5 folder.
     */
    private static final String H5_DEVICE_PARAM = "params.html";

    public static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // Must be set before the folder calls below, which all build on it.
        BASE_PATH = base.getPath();
        CACHE_PATH = folder("cache");
        TEMP_PATH = folder("temp");
        CRASH_LOG_PATH = folder("crash");
        CONCODE_PATH = folder("ircode");
        OFF_LINE_ICON = folder("offline_icon");
        PRODUCT_INFO_PATH = folder("product" + File.separator + "info");
        PRODUCT_LIST_PATH = folder("product" + File.separator + "list");
        S1_PATH = folder("s1");
        // Scripts live in the cache folder, which the system may clear when storage runs low.
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        File scripts = new File(cache, "let" + File.separator + "script");
        scripts.mkdirs();
        SCRIPTS_PATH = scripts.getPath();
    }

    private static String folder(String name) {
        File dir = new File(BASE_PATH, name);
        // The mkdirs result is ignored, so a folder that exists or cannot be made still gives its
        // path. For example, folder("product/info") gives BASE_PATH/product/info with both levels
        // created.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The folder of a device's UI (H5 pages), as the SDK downloads it.
     */
    public static String getH5Folder(String pid) {
        // No folder is created or checked here, so the path may not exist yet.
        return BLLet.Controller.queryUIPath() + File.separator + pid;
    }

    public static String getH5IndexPath(String pid) {
        return getH5Folder(pid) + File.separator + H5_INDEX;
    }

    public static String getH5DeviceParamPath(String pid) {
        return getH5Folder(pid) + File.separator + H5_DEVICE_PARAM;
    }

    /**
     * The texts folder of the device UI for the phone's language ("zh-cn"...), or the English one when
     * there is none for it.
     */
    public static String languageFolder(String pid) {
        String folder = getH5Folder(pid) + File.separator + BLCommonUtils.getLanguage().toLowerCase(Locale.ROOT);
        if (!new File(folder).exists()) {
            // The English folder is returned without checking that it exists.
            folder = getH5Folder(pid) + File.separator + "en";
        }
        return folder;
    }

    /**
     * The device's script file, as the SDK keeps it.
     */
    public static String getScriptAbsolutePath(String pid) {
        return BLLet.Controller.queryScriptPath(pid);
    }
}
