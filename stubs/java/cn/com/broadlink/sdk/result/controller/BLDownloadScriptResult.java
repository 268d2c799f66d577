// Stand-in for the device SDK's script download result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** Where a downloaded control script was saved. */
public class BLDownloadScriptResult extends BLBaseResult {

    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
