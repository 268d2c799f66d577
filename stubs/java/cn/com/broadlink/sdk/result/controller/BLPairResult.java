// Stand-in for the device SDK's pairing result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** The control id and key a device hands out when paired. */
public class BLPairResult extends BLBaseResult {

    private int id;
    private String key;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
