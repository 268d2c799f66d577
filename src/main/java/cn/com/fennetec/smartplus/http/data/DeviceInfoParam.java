/*
 * Flat bean describing one device for cloud requests: identity strings, placement in a family and
 * room, numeric type and terminal values, and a free-form extra string. It holds no logic;
 * CreateModuleInfo and CreateModuleParam use the same class for both the device and the sub-device
 * slots.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A device as kept in the family on the cloud.
 */
public class DeviceInfoParam {

    private String familyid;

    private String did;

    /**
     * A separate string beside did; the bean does not link the two.
     */
    private String sdid;

    private String roomid;

    private String name;

    private String mac;

    private String pid;

    private int devtype;

    private String aeskey;

    private int terminalid;

    /**
     * A long, unlike the string identifiers here; it reads 0 when unset.
     */
    private long password;

    /**
     * The getter is isLock, following the bean convention for boolean, so tools that go by getters
     * see a property named lock.
     */
    private boolean lock;

    /**
     * Free-form string carried as given; nothing here parses it.
     */
    private String extend;

    /**
     * An int count, 0 when unset; nothing here keeps it in step with any sub-device bean.
     */
    private int subdevicenum;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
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

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getSubdevicenum() {
        return subdevicenum;
    }

    public void setSubdevicenum(int subdevicenum) {
        this.subdevicenum = subdevicenum;
    }
}
