/*
 * Streams a GET reply to disk, using HttpAccessor's connection setup. openConnection adds the
 * headers, the body is copied in 8192-byte chunks to the temp file, and only a complete, unstopped
 * copy is renamed to the save path. The connection is stored in mConnection so the inherited
 * stop() can set mStoped and disconnect it mid-copy. The loop then ends and the partial temp file
 * is deleted.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;

/**
 * Downloads a file: the body is written to the temp path and renamed to the save path once
 * complete. An optional listener hears the progress at most once per interval.
 */
public class BLDownLoadAccessser extends HttpAccessor {

    private static final int BUFF_SIZE = 8192;

    private OnProgressListener mOnProgressListener;

    private long mInterval;

    public BLDownLoadAccessser(Context context) {
        super(context, METHOD_GET);
    }

    public interface OnProgressListener {
        void onProgress(long have, long total);
    }

    /** @param interval milliseconds between two progress reports */
    public void setOnProgressListener(OnProgressListener listener, long interval) {
        mOnProgressListener = listener;
        mInterval = interval;
    }

    /** @return true when the file was saved to the parameter's save path */
    public Boolean execute(String url, Object headParam, DownloadParameter parameter) {
        // Cleared at each start, so a stop() made before this call does not cancel it.
        mStoped = false;
        File tempFile = new File(parameter.getTempFilePath());
        File saveFile = new File(parameter.getSaveFilePath());
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = openConnection(url, headParam, null);
            mConnection = conn;
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SocketException("Status Code : " + code);
            }
            // This is -1 when the reply gives no length; then total > 0 fails and no progress is
            // reported.
            long total = conn.getContentLength();
            if (tempFile.getParentFile() != null) {
                tempFile.getParentFile().mkdirs();
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[BUFF_SIZE];
            long have = 0;
            // Starting at 0 makes the first chunk report at once. With an interval of 1000, later
            // reports come at least one second apart; an interval of 0 reports every chunk.
            long lastReport = 0;
            int len;
            while (!mStoped && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                have += len;
                long now = System.currentTimeMillis();
                if (mOnProgressListener != null && total > 0 && now - lastReport >= mInterval) {
                    lastReport = now;
                    mOnProgressListener.onProgress(have, total);
                }
            }
            // Closed and set to null before the rename, so the whole file is on disk and finally
            // does not close it a second time.
            out.close();
            out = null;
            if (mStoped) {
                tempFile.delete();
                return false;
            }
            if (saveFile.getParentFile() != null) {
                saveFile.getParentFile().mkdirs();
            }
            // Any earlier file at the save path is removed first; the result is then whatever
            // renameTo returns.
            saveFile.delete();
            return tempFile.renameTo(saveFile);
        } catch (Exception e) {
            onException(e);
            tempFile.delete();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                onException(e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
