// Stand-in for the device SDK's UI download result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

/** The folder a downloaded device UI was saved into. */
public class BLDownloadUIResult extends BLBaseResult {

    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
