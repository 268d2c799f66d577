/*
 * Holds one path string for an SD card entry; nothing here tells files from folders.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A file or folder on the MS1 SD card (full path).
 */
public class MS1SDInfo {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
