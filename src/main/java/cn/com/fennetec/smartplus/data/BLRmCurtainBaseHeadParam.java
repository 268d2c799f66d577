/*
 * Fills both header fields when the object is created. The timestamp is whole Unix seconds at
 * construction, so 1700000000500 ms gives "1700000000", and the language is the code of the
 * default locale's language. A header kept and reused later still carries its creation time.
 */
package cn.com.fennetec.smartplus.data;

import java.util.Locale;

/**
 * Header of the curtain code cloud calls: request time (seconds) and language.
 */
public class BLRmCurtainBaseHeadParam {
    private String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    private String language = Locale.getDefault().getLanguage();

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
