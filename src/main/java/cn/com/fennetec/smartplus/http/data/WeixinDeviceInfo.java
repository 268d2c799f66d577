/*
 * Describes one device in a WeChat device authorization request as ten string fields with matching
 * getters and setters. The fields cover the device id, its mac, the connect protocol, the auth
 * key, the close and connect strategies, the crypt method, the auth version and the manufacturer
 * and service mac positions. Every value, including ones that look numeric or flag-like, is a
 * String, so callers must supply text already in the expected form; this class does no conversion
 * or checking.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A device to be authorized on WeChat (one entry of device_list).
 */
public class WeixinDeviceInfo {
    private String id;
    private String mac;
    private String connect_protocol;
    /**
     * auth_key is stored and returned as given.
     */
    private String auth_key;
    private String close_strategy;
    private String conn_strategy;
    private String crypt_method;
    private String auth_ver;
    /**
     * Both mac position fields are plain strings, set independently of mac.
     */
    private String manu_mac_pos;
    private String ser_mac_pos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getConnect_protocol() {
        return connect_protocol;
    }

    public void setConnect_protocol(String connect_protocol) {
        this.connect_protocol = connect_protocol;
    }

    public String getAuth_key() {
        return auth_key;
    }

    public void setAuth_key(String auth_key) {
        this.auth_key = auth_key;
    }

    public String getClose_strategy() {
        return close_strategy;
    }

    public void setClose_strategy(String close_strategy) {
        this.close_strategy = close_strategy;
    }

    public String getConn_strategy() {
        return conn_strategy;
    }

    public void setConn_strategy(String conn_strategy) {
        this.conn_strategy = conn_strategy;
    }

    public String getCrypt_method() {
        return crypt_method;
    }

    public void setCrypt_method(String crypt_method) {
        this.crypt_method = crypt_method;
    }

    public String getAuth_ver() {
        return auth_ver;
    }

    public void setAuth_ver(String auth_ver) {
        this.auth_ver = auth_ver;
    }

    public String getManu_mac_pos() {
        return manu_mac_pos;
    }

    public void setManu_mac_pos(String manu_mac_pos) {
        this.manu_mac_pos = manu_mac_pos;
    }

    public String getSer_mac_pos() {
        return ser_mac_pos;
    }

    public void setSer_mac_pos(String ser_mac_pos) {
        this.ser_mac_pos = ser_mac_pos;
    }
}
