/*
 * Request body listing device ids; the list starts empty, so ids can be added to the returned list
 * directly or the list replaced through setDids.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which families the given devices belong to.
 */
public class QueryDeviceFamilyListParam {
    private List<String> dids = new ArrayList<String>();

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
