// Stand-in for the device SDK's Wi-Fi configuration request, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.param.controller;

/** The network a new device should join, the phone's gateway address and the config version. */
public class BLDeviceConfigParam {

    private String ssid;
    private String password;
    private String gatewayaddr;
    private int version;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGatewayaddr(String gatewayaddr) {
        this.gatewayaddr = gatewayaddr;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
