/*
 * Maps one row of the ORMLite table deviceTable, keyed by did, and turns it into the SDK's
 * BLDNADevice when the device must be controlled. Stored fields pass one to one into the SDK
 * object, except subDevice; timeDiff is also not passed.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A device known to the app (a sub-device has pdid, the did of its gateway). timeDiff, the device's clock
 * minus the phone's in milliseconds, is only measured at run time and not stored.
 */
@DatabaseTable(tableName = "deviceTable", daoClass = BLDeviceInfoDao.class)
public class BLDeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * did is the primary key supplied by the caller, not generated, so no two rows can share a
     * did.
     */
    @DatabaseField(id = true)
    private String did;
    /**
     * Null for a device reached directly, which has no gateway.
     */
    @DatabaseField(canBeNull = true)
    private String pdid;
    @DatabaseField
    private String mac;
    @DatabaseField
    private int deviceType;
    @DatabaseField
    private String pid;
    /**
     * Copied into every SDK object made by cloneBLDNADevice, so a changed key reaches the SDK only
     * after this field is updated and a new clone is made.
     */
    @DatabaseField
    private String key;
    @DatabaseField
    private boolean lock;
    @DatabaseField
    private String name;
    @DatabaseField
    private long password;
    @DatabaseField
    private int terminalId;
    @DatabaseField
    private int subDevice;
    @DatabaseField
    private String extend;
    private long timeDiff;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPdid() {
        return pdid;
    }

    public void setPdid(String pdid) {
        this.pdid = pdid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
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

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public int getSubDevice() {
        return subDevice;
    }

    public void setSubDevice(int subDevice) {
        this.subDevice = subDevice;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * The SDK's device object for this device, as the SDK needs it for control and network init.
     */
    public BLDNADevice cloneBLDNADevice() {
        // Builds a new object on each call, so later changes to it do not reach this record, and
        // changes here do not reach objects already made.
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setpDid(pdid);
        device.setMac(mac);
        device.setType(deviceType);
        device.setPid(pid);
        device.setKey(key);
        device.setLock(lock);
        device.setName(name);
        device.setPassword(password);
        // The SDK takes terminalId through setId.
        device.setId(terminalId);
        device.setExtend(extend);
        return device;
    }

}
