/*
 * Pairs the scanning user's id with the QR code text, both plain strings stored as given.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A family QR code, to look the family up or join it.
 */
public class FamilyQrInfoParam {

    private String userid;

    /**
     * qrcode holds the scanned text unchanged; nothing here parses it.
     */
    private String qrcode;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
