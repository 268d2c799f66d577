// Stand-in for the device SDK's passthrough result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** The raw bytes a device answered to a passthrough request. */
public class BLPassthroughResult extends BLBaseResult {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
