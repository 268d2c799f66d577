/*
 * Scan callback: subclasses must implement onDeviceUpdate, and shouldAdd returns false unless
 * overridden.
 */
package cn.com.broadlink.sdk.interfaces.controller;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

public abstract class BLDeviceScanListener {
    public abstract void onDeviceUpdate(BLDNADevice device, boolean isDeviceInLAN);
    public boolean shouldAdd(BLDNADevice device) {
        return false;
    }
}
