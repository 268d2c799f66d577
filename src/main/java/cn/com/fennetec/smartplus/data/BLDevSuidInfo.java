/*
 * Holds the interfaces of one sub-unit in a LinkedHashMap, so iteration and getIntfsList keep the
 * order of the profile JSON.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One sub-unit (suid) of a device profile and its interfaces: interface name -> value descriptions.
 */
public class BLDevSuidInfo {
    private String suid;
    private LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> intfs = new LinkedHashMap<String, List<BLDevProfileInftsValueInfo>>();

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> getIntfs() {
        return intfs;
    }

    public void setIntfs(LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> intfs) {
        this.intfs = intfs;
    }

    /** Names of the interfaces, in profile order. */
    public List<String> getIntfsList() {
        // Returns a new list on each call, so changing it leaves the map untouched.
        return new ArrayList<String>(intfs.keySet());
    }

    /** Value descriptions of one interface, empty when it has none. */
    public List<BLDevProfileInftsValueInfo> getIntfValue(String itf) {
        List<BLDevProfileInftsValueInfo> values = intfs.get(itf);
        // The empty list returned for an unknown interface is new and not stored, so adding to it
        // changes nothing in the profile.
        return values != null ? values : new ArrayList<BLDevProfileInftsValueInfo>();
    }
}
