/*
 * Holds the scanned QR text unchanged; nothing here parses or validates it.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Product details looked up by the scanned QR code text.
 */
public class GetQrCodeProductParam {
    private String qrcode;

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
