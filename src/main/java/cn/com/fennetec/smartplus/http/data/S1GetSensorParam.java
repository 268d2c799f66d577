/*
 * Plain bean naming one S1 sensor type by vendor, product and device id for the cloud sensor
 * query.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Identifies one S1 sensor type (vendor, product and device id) for the cloud sensor query.
 */
public class S1GetSensorParam {
    /**
     * The three ids are longs, unlike the string ids in S1GetHistoryStausParam, and they stay 0
     * until set.
     */
    private long vendorID;
    private long productID;
    private long deviceID;

    public long getVendorID() {
        return vendorID;
    }

    public void setVendorID(long vendorID) {
        this.vendorID = vendorID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }
}
