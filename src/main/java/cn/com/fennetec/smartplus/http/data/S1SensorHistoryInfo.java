/*
 * One display row of S1 sensor history. It pairs a single time and value with the vendor, device
 * and product ids of the sensor type it came from.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A history row shown in the S1 history lists.
 */
public class S1SensorHistoryInfo {
    /**
     * Every field, including the ids and the value, is a String, so no number parsing or
     * formatting happens in this class.
     */
    private String time;
    private String value;
    private String vendor_id;
    private String device_id;
    private String product_id;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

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
}
