/*
 * Maps a device profile JSON onto fields. The lists and the limits map start empty, so a profile
 * missing those keys still gives non-null collections unless a setter stores null.
 * BLDevSrvConstans reads srvs, protocol and issubdev from it to decide category, gateway and
 * sub-device.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Device profile (JSON), e.g.
 * {"ver":"1","srvs":["2.1.1"],"protocol":[],"issubdev":0,"wificonfigtype":0,
 *  "suids":[{"suid":"","intfs":{"pwr":[{"idx":1,"act":3,"ifttt":3,"in":[1,0,1]}]}}],"limits":{"tmrtsk":[9]}}
 * srvs: services as "category.protocol.version" (see BLDevSrvConstans); protocol: sub-device protocols a gateway
 * hosts; issubdev: 1 for a sub-device; limits: interface -> limit values.
 */
public class BLDevProfileInfo {
    private String ver;
    private List<String> srvs = new ArrayList<String>();
    private List<String> protocol = new ArrayList<String>();
    /**
     * One entry per sub-unit, each holding its interfaces and their value descriptions.
     */
    private List<BLDevSuidInfo> suids = new ArrayList<BLDevSuidInfo>();
    private int issubdev;
    private int wificonfigtype;
    /**
     * Keyed by interface name; in the example profile, "tmrtsk" maps to [9].
     */
    private HashMap<String, List<Integer>> limits = new HashMap<String, List<Integer>>();

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public List<String> getSrvs() {
        return srvs;
    }

    public void setSrvs(List<String> srvs) {
        this.srvs = srvs;
    }

    public List<String> getProtocol() {
        return protocol;
    }

    public void setProtocol(List<String> protocol) {
        this.protocol = protocol;
    }

    public List<BLDevSuidInfo> getSuids() {
        return suids;
    }

    public void setSuids(List<BLDevSuidInfo> suids) {
        this.suids = suids;
    }

    public int getIssubdev() {
        return issubdev;
    }

    public void setIssubdev(int issubdev) {
        this.issubdev = issubdev;
    }

    public int getWificonfigtype() {
        return wificonfigtype;
    }

    public void setWificonfigtype(int wificonfigtype) {
        this.wificonfigtype = wificonfigtype;
    }

    public HashMap<String, List<Integer>> getLimits() {
        return limits;
    }

    public void setLimits(HashMap<String, List<Integer>> limits) {
        this.limits = limits;
    }

    /** Limit values of an interface (e.g. the maximum timer count of "rmtimer"), null when the profile sets none. */
    public List<Integer> getLimitValue(String itf) {
        // Returns the stored list itself, so changing the result changes the profile.
        return limits.get(itf);
    }
}
