/*
 * Adds the identity of one S1 sensor to the header fields of S1BaseHeader to form a history query.
 * The identity is device, product and vendor id, kept as strings, plus the mac and the msgtype.
 */
package cn.com.fennetec.smartplus.http.data;

import android.content.Context;

/**
 * History query of one S1 sensor; msgtype is "main" or "more".
 */
public class S1GetHistoryStausParam extends S1BaseHeader {
    private String device_id;
    private String product_id;
    private String vendor_id;
    private String mac;
    private String msgtype;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    /**
     * No no-argument constructor is declared, so every instance is built with a Context, which is
     * handed straight to S1BaseHeader.
     */
    public S1GetHistoryStausParam(Context context) {
        super(context);
    }
}
