// Stand-in for the device SDK's firmware version result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** A device's firmware version, as decimal text (e.g. "10024"). */
public class BLFirmwareVersionResult extends BLBaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
