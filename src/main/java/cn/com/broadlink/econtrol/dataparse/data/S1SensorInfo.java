/*
 * Serializable record of one paired sensor as the hub reports it, filled through setters by
 * parsing code. The sensor's measured values hang below it in sub, one S1SubSensorInfo each.
 * protect uses the same 0..3 coding as the attr of S1SensorProtect.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One sensor paired to the S1 hub. index is the hub's 1-based slot; name is UTF-8; protect says in
 * which arming mode the sensor alarms (0 none, 1 at home, 2 away, 3 both).
 */
public class S1SensorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long index;
    /**
     * Raw UTF-8 bytes, not a String; decode with the UTF-8 charset before display.
     */
    private byte[] name;
    private long device_id;
    private long vendor_id;
    private long product_id;
    private long private_key;
    private int alarm;
    private int protect;
    /**
     * Starts empty rather than null; setSub keeps the caller's list itself.
     */
    private ArrayList<S1SubSensorInfo> sub = new ArrayList<S1SubSensorInfo>();

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public long getDevice_id() {
        return device_id;
    }

    public void setDevice_id(long device_id) {
        this.device_id = device_id;
    }

    public long getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(long vendor_id) {
        this.vendor_id = vendor_id;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getPrivate_key() {
        return private_key;
    }

    public void setPrivate_key(long private_key) {
        this.private_key = private_key;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getProtect() {
        return protect;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }

    public ArrayList<S1SubSensorInfo> getSub() {
        return sub;
    }

    public void setSub(ArrayList<S1SubSensorInfo> sub) {
        this.sub = sub;
    }
}
