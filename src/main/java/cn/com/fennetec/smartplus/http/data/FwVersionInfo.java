/*
 * Describes one firmware release and nests a ChangeLog with the same notes in two languages. Both
 * classes are Serializable, so a release can be passed whole with its log.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A firmware release of a product: version, release date, download address and change log.
 */
public class FwVersionInfo implements Serializable {

    /**
     * version and date are plain strings; nothing here parses or compares them. String order can
     * mislead: "1.10" sorts before "1.9".
     */
    private String version;

    private String date;

    private String url;

    /**
     * changelog stays null until set, so check it before calling getCn or getEn.
     */
    private ChangeLog changelog;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ChangeLog getChangelog() {
        return changelog;
    }

    public void setChangelog(ChangeLog changelog) {
        this.changelog = changelog;
    }

    /** Change log text in Chinese and English. */
    public static class ChangeLog implements Serializable {

        private String cn;

        private String en;

        public String getCn() {
            return cn;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }
    }
}
