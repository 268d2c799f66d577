/*
 * One element of the all-sensor history: the vendor, device and product ids identify the sensor,
 * and data lists its S1SensorHistoryInfoResult records. The field names keep underscores, which
 * matters if they are mapped to keys by name. data has no default, so it may be null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * History of one sensor in the all-sensor history reply.
 */
public class S1AllSensorHistoryInfoResult {
    private String vendor_id;
    private String device_id;
    private String product_id;
    private List<S1SensorHistoryInfoResult> data;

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

    public List<S1SensorHistoryInfoResult> getData() {
        return data;
    }

    public void setData(List<S1SensorHistoryInfoResult> data) {
        this.data = data;
    }
}
