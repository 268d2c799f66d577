// Stand-in for the device SDK's sub-device add progress result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** Progress of adding a sub-device to a gateway; download_status 0 means done. */
public class BLSubDevAddResult extends BLBaseResult {

    private String did;
    private int download_status;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }
}
