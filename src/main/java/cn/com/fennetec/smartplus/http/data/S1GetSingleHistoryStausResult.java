/*
 * Wraps the time and value pairs of one S1 sensor's history on top of the fields of
 * HttpBaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * History of one S1 sensor.
 */
public class S1GetSingleHistoryStausResult extends HttpBaseResult {
    /**
     * The list is null until set, so readers must check it before iterating.
     */
    private List<S1SingleSensorHistoryInfoResult> list;

    public List<S1SingleSensorHistoryInfoResult> getList() {
        return list;
    }

    public void setList(List<S1SingleSensorHistoryInfoResult> list) {
        this.list = list;
    }
}
