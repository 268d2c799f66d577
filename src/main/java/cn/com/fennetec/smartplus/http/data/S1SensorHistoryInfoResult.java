/*
 * One history entry of an S1 sensor: a time with a list of values rather than a single value.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * One history entry of an S1 sensor (values in order).
 */
public class S1SensorHistoryInfoResult {
    private String time;
    /**
     * The list is null until set and keeps the order in which values were supplied.
     */
    private List<String> value;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}
