/*
 * The simplest S1 history record, one time string with one value string, as listed by
 * S1GetSingleHistoryStausResult.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One history value of one S1 sensor.
 */
public class S1SingleSensorHistoryInfoResult {
    private String time;
    private String value;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
