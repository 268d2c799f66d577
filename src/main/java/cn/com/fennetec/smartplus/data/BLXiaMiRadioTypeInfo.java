package cn.com.fennetec.smartplus.data;

/**
 * A Xiami radio.
 */
public class BLXiaMiRadioTypeInfo {
    private long radio_id;
    private String radio_name;
    private String radio_logo;

    public long getRadio_id() {
        return radio_id;
    }

    public void setRadio_id(long radio_id) {
        this.radio_id = radio_id;
    }

    public String getRadio_name() {
        return radio_name;
    }

    public void setRadio_name(String radio_name) {
        this.radio_name = radio_name;
    }

    public String getRadio_logo() {
        return radio_logo;
    }

    public void setRadio_logo(String radio_logo) {
        this.radio_logo = radio_logo;
    }
}
