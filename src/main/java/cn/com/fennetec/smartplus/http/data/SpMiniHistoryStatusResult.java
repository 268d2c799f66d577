/*
 * Adds the switch history list of a smart plug to the fields of HttpBaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * Switch history of a smart plug.
 */
public class SpMiniHistoryStatusResult extends HttpBaseResult {
    /**
     * The list is null until set.
     */
    private List<SpMiniHistoryStatusInfo> list;

    public List<SpMiniHistoryStatusInfo> getList() {
        return list;
    }

    public void setList(List<SpMiniHistoryStatusInfo> list) {
        this.list = list;
    }
}
