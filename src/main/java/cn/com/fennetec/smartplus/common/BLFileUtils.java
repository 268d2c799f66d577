/*
 * Reads and writes files, assets and bitmaps, and builds and parses keyed urls that carry the key
 * of an encrypted download in a randkey query parameter. All reading goes through readStream and
 * all streams close through closeQuietly, so failures show only as null or false. The four
 * keyed-url methods agree on the same parameter, so a url and its keyed form give one local file
 * name.
 */
package cn.com.fennetec.smartplus.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers. Reading gives null and writing false when the file cannot be used.
 */
public class BLFileUtils {

    /**
     * The query parameter that carries the key of an encrypted code file in a "new" url.
     */
    private static final String URL_KEY = "randkey=";

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, so only folders recurse. Children go first because a
        // folder must be empty to be deleted, and only the top file's result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static String readTextFileContent(String path) {
        File file = new File(path);
        // A missing path and a folder both give null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(readStream(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringByFile(String path) {
        return readTextFileContent(path);
    }

    public static String readAssetsFile(Context context, String name) {
        try {
            return new String(readStream(context.getAssets().open(name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a file of the assets to a path, creating its folder.
     */
    public static boolean copyAssertToSDCard(Context context, String assetPath, String targetPath) {
        try {
            // The asset is read whole into memory before writing, so a missing asset gives false
            // without creating the target file or folder.
            return saveBytesToFile(readStream(context.getAssets().open(assetPath)), new File(targetPath));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveStringToFile(String content, String path) {
        if (content == null) {
            return false;
        }
        return saveBytesToFile(content.getBytes(StandardCharsets.UTF_8), new File(path));
    }

    /**
     * Writes the bytes to the file, replacing it and creating its folder.
     */
    public static boolean saveBytesToFile(byte[] data, File file) {
        if (data == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the folder cannot be made, opening the stream
            // fails and the method returns false.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the bytes replace its content.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Saves the bitmap as PNG in the folder under the name; the file, or null when it could not be
     * written.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String folder, String name) {
        // Quality 100 is passed along, but PNG is lossless and ignores it.
        return saveBitmapToFile(bitmap, Bitmap.CompressFormat.PNG, 100, folder, name);
    }

    public static File saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                                        String folder, String name) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A false from compress gives null, though the file may already have been created.
            return bitmap.compress(format, quality, out) ? file : null;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The last part of the url's path.
     */
    public static String getFileNameByUrl(String url) {
        if (url == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string is returned. A query
        // stays attached: "a/b.bin?x=1" gives "b.bin?x=1".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * A url with the key of its encrypted content added as a query parameter.
     */
    public static String getNewUrlByUrlKey(String url, String key) {
        // For example, "a/f.bin" with key "k1" gives "a/f.bin?randkey=k1", and "a/f.bin?v=2" gives
        // "a/f.bin?v=2&randkey=k1".
        return url + (url.contains("?") ? "&" : "?") + URL_KEY + key;
    }

    /**
     * Whether the url carries the key of encrypted content (made by getNewUrlByUrlKey).
     */
    public static boolean isNewUrl(String url) {
        // Requiring "?" or "&" right before the name stops a parameter that merely ends in
        // "randkey=" from counting.
        return url != null && (url.contains("?" + URL_KEY) || url.contains("&" + URL_KEY));
    }

    /**
     * The key carried by a url made by getNewUrlByUrlKey, or null.
     */
    public static String getFileKeyByUrlNew(String url) {
        if (!isNewUrl(url)) {
            return null;
        }
        // The search starts at the "?" so it skips the path. For example,
        // "a/f.bin?v=2&randkey=k1&x=3" gives "k1"; with no later "&" the key runs to the end.
        int start = url.indexOf(URL_KEY, url.indexOf('?')) + URL_KEY.length();
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    /**
     * The file name of a url without its query, so a url and its keyed form name the same file.
     */
    public static String getFileNameByUrlNew(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        // For example, "a/f.bin?randkey=k1" gives "f.bin", the same as the plain url.
        return getFileNameByUrl(query < 0 ? url : url.substring(0, query));
    }

    private static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed here even when reading fails, so callers hand over streams they
            // do not close themselves.
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
