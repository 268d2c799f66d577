/*
 * Holds one advertisement reply, with a getter and setter per field. The times stay text, so
 * comparing them with the clock means parsing them in that format first.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Start-page advertisement: image address and the period it is shown in ("yyyy-MM-dd HH:mm:ss").
 */
public class ADResult {

    private String url;

    private String startTime;

    private String endTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
