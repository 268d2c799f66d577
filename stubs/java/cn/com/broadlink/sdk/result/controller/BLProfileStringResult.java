// Stand-in for the device SDK's profile result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** A product's profile (services, interfaces, limits) as JSON text, read from its script. */
public class BLProfileStringResult extends BLBaseResult {

    private String profile;

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
