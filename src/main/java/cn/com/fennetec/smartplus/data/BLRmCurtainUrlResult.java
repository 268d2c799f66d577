/*
 * Wraps a list of BLRmCurtainUrlInfo entries under downloadinfo, null until set; the getter and
 * setter hand over the same list reference.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;

public class BLRmCurtainUrlResult {
    private ArrayList<BLRmCurtainUrlInfo> downloadinfo;

    public ArrayList<BLRmCurtainUrlInfo> getDownloadinfo() {
        return downloadinfo;
    }

    public void setDownloadinfo(ArrayList<BLRmCurtainUrlInfo> downloadinfo) {
        this.downloadinfo = downloadinfo;
    }
}
