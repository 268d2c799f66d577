/*
 * Extends BaseResult with a body holding a list of DownloadInfo entries, plus index-based
 * accessors that read the i-th code set's url, name and keys without walking the body. Every
 * accessor goes through respbody, so respbody must be set and i must lie within the list, or the
 * list's get throws IndexOutOfBoundsException. getUrl resolves relative urls against the cloud
 * base, and getIridByName turns a file name into a number.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Code sets the IR code cloud offers for a brand (or a recognized capture).
 */
public class RmBrandListCommonResp extends BaseResult {
    private Respbody respbody;

    public Respbody getRespbody() {
        return respbody;
    }

    public void setRespbody(Respbody respbody) {
        this.respbody = respbody;
    }

    /** Full download url of the i-th code set. */
    public String getUrl(int i) {
        String url = respbody.getDownloadinfo().get(i).getDownloadurl();
        // Urls that already start with "http" are returned as they are.
        if (url.startsWith("http")) {
            return url;
        }
        // Inserts exactly one slash between the base and a relative url, e.g. "/ir/5.gz" and
        // "ir/5.gz" both become the base followed by "/ir/5.gz".
        return BLApiUrls.CLOUD_NEW_BASE + (url.startsWith("/") ? "" : "/") + url;
    }

    public String getName(int i) {
        return respbody.getDownloadinfo().get(i).getName();
    }

    public String getRandkey(int i) {
        return respbody.getDownloadinfo().get(i).getRandkey();
    }

    public String getFixkey(int i) {
        return respbody.getDownloadinfo().get(i).getFixkey();
    }

    /** The ir code id of the i-th code set: its name up to the first '.' (e.g. "1234.gz" gives 1234), 0 if not a number. */
    public int getIridByName(int i) {
        String name = getName(i);
        if (name == null) {
            return 0;
        }
        int dot = name.indexOf('.');
        try {
            // A name without a dot is parsed whole. Non-digits or values beyond int range, e.g.
            // "12a.gz" or "99999999999.gz", throw NumberFormatException and give 0.
            return Integer.parseInt(dot >= 0 ? name.substring(0, dot) : name);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class Respbody {
        /**
         * Starts empty, so a body without entries reports size 0 instead of null.
         */
        private List<DownloadInfo> downloadinfo = new ArrayList<DownloadInfo>();

        public List<DownloadInfo> getDownloadinfo() {
            return downloadinfo;
        }

        public void setDownloadinfo(List<DownloadInfo> downloadinfo) {
            this.downloadinfo = downloadinfo;
        }
    }

    /**
     * A downloadable code set: name, url and the key its content is encrypted with.
     */
    public static class DownloadInfo {
        private String name;
        private String downloadurl;
        private String randkey;
        private String fixkey;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDownloadurl() {
            return downloadurl;
        }

        public void setDownloadurl(String downloadurl) {
            this.downloadurl = downloadurl;
        }

        public String getRandkey() {
            return randkey;
        }

        public void setRandkey(String randkey) {
            this.randkey = randkey;
        }

        public String getFixkey() {
            return fixkey;
        }

        public void setFixkey(String fixkey) {
            this.fixkey = fixkey;
        }
    }
}
