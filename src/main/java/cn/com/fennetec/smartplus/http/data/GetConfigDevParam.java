/*
 * Lists the device ids and the sub-device ids to ask about, in two separate lists that start
 * empty.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the cloud for the configuration of the given devices (dids) and sub-devices (sdids).
 */
public class GetConfigDevParam {
    /**
     * The two lists are not paired by index here; each getter returns its live list, so ids can be
     * added in place.
     */
    private List<String> dids = new ArrayList<String>();
    private List<String> sdids = new ArrayList<String>();

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }

    public List<String> getSdids() {
        return sdids;
    }

    public void setSdids(List<String> sdids) {
        this.sdids = sdids;
    }
}
