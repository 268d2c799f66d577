// Stand-in for the device SDK's Wi-Fi network entry, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.data.controller;

/** A network a device in AP mode can see: SSID, security type code and rssi strength (RSSI as a positive number, e.g. 45 for -45 dBm). */
public class BLAPInfo {

    private String ssid;
    private int type;
    private int rssi;

    public BLAPInfo() {
    }

    public BLAPInfo(String ssid, int type, int rssi) {
        this.ssid = ssid;
        this.type = type;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRssi() {
        return rssi;
    }
}
