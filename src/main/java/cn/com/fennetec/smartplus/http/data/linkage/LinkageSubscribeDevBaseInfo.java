/*
 * Describes one device the cloud must watch for a linkage. It carries the device's did, pid, mac,
 * AES key, terminal id, type, name and password, and pdid for a sub-device's parent.
 * LinkageInfo.insertDevInfo fills these from BLDeviceInfo and uses did to keep each device once in
 * a list.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

/**
 * A device the cloud must watch for a linkage, with what it needs to reach it.
 */
public class LinkageSubscribeDevBaseInfo {

    /**
     * did is the key insertDevInfo compares to avoid duplicates.
     */
    private String did;

    private String pid;

    private String mac;

    private String aeskey;

    private int terminalid;

    private int devtype;

    private String name;

    /**
     * password is a long and stays 0 until set.
     */
    private long password;

    /**
     * insertDevInfo sets pdid only when the device has a parent, so top-level devices keep it
     * null.
     */
    private String pdid;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public int getTerminalid() {
        return terminalid;
    }

    public void setTerminalid(int terminalid) {
        this.terminalid = terminalid;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public String getPdid() {
        return pdid;
    }

    public void setPdid(String pdid) {
        this.pdid = pdid;
    }
}
