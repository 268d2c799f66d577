// Stand-in for the device SDK's device record, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.data.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device as the SDK knows it: did, mac, product id (pid), product type, name, the control
 * id/key pair handed out by pairing, lock flag, password, the gateway did (pDid) of a
 * sub-device, the free "extend" text and the
 * type of room a sub-device belongs in.
 */
public class BLDNADevice implements Parcelable {

    private String did;
    private String mac;
    private String pid;
    private String name;
    private int type;
    private boolean lock;
    private long password;
    private int id;
    private String key;
    private String pDid;
    private String extend;
    private int state;
    private boolean newconfig;
    private String lanaddr;
    private int roomtype;

    public BLDNADevice() {
    }

    protected BLDNADevice(Parcel in) {
        did = in.readString();
        mac = in.readString();
        pid = in.readString();
        name = in.readString();
        type = in.readInt();
        lock = in.readInt() == 1;
        password = in.readLong();
        id = in.readInt();
        key = in.readString();
        pDid = in.readString();
        extend = in.readString();
        state = in.readInt();
        newconfig = in.readInt() == 1;
        lanaddr = in.readString();
        roomtype = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(mac);
        dest.writeString(pid);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(lock ? 1 : 0);
        dest.writeLong(password);
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(pDid);
        dest.writeString(extend);
        dest.writeInt(state);
        dest.writeInt(newconfig ? 1 : 0);
        dest.writeString(lanaddr);
        dest.writeInt(roomtype);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BLDNADevice> CREATOR = new Creator<BLDNADevice>() {
        @Override
        public BLDNADevice createFromParcel(Parcel source) {
            return new BLDNADevice(source);
        }

        @Override
        public BLDNADevice[] newArray(int size) {
            return new BLDNADevice[size];
        }
    };

    /** A copy, so callers cannot change the SDK's own record. */
    public BLDNADevice copy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BLDNADevice device = new BLDNADevice(parcel);
        parcel.recycle();
        return device;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getpDid() {
        return pDid;
    }

    public void setpDid(String pDid) {
        this.pDid = pDid;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isNewconfig() {
        return newconfig;
    }

    public void setNewconfig(boolean newconfig) {
        this.newconfig = newconfig;
    }

    public void setLanaddr(String lanaddr) {
        this.lanaddr = lanaddr;
    }

    public int getRoomtype() {
        return roomtype;
    }

    public void setRoomtype(int roomtype) {
        this.roomtype = roomtype;
    }
}
