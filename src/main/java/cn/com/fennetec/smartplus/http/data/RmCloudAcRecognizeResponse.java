/*
 * Extends BaseResult with a body that wraps the list of matched entries, and getData removes that
 * nesting for callers.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * AC code sets the cloud matched with a learned IR capture.
 */
public class RmCloudAcRecognizeResponse extends BaseResult {
    private RespbodyBean respbody;

    public RespbodyBean getRespbody() {
        return respbody;
    }

    public void setRespbody(RespbodyBean respbody) {
        this.respbody = respbody;
    }

    /** The recognized code sets, null when there is no body. */
    public List<RmCloudAcRecognizeInfo> getData() {
        // Returns null only when respbody is missing. A body without entries gives the empty list
        // the bean starts with, so callers must handle both null and empty.
        return respbody == null ? null : respbody.getDownloadinfo();
    }

    public static class RespbodyBean {
        private List<RmCloudAcRecognizeInfo> downloadinfo = new ArrayList<RmCloudAcRecognizeInfo>();

        public List<RmCloudAcRecognizeInfo> getDownloadinfo() {
            return downloadinfo;
        }

        public void setDownloadinfo(List<RmCloudAcRecognizeInfo> downloadinfo) {
            this.downloadinfo = downloadinfo;
        }
    }
}
