/*
 * Holds the header values of a cloud call: user, login session, family, timestamp, token,
 * language, license id and signature. The signature is derived from the other data by setSign(url,
 * body). That call reads the timestamp field, so the timestamp must be set first, either through
 * the two-argument constructor or setTimestamp. The plain setSign(String) overload instead stores
 * a ready-made signature.
 */
package cn.com.fennetec.smartplus.http.data;

import java.security.MessageDigest;

/**
 * Request header of the cloud calls; the accessors send every non-null field as a header.
 */
public class UserHeadParam {
    private String userid;
    private String loginsession;
    private String familyid;
    private String timestamp;
    private String token;
    private String language;
    private String licenseid;
    private String sign;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLicenseid() {
        return licenseid;
    }

    public void setLicenseid(String licenseid) {
        this.licenseid = licenseid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public UserHeadParam() {
    }

    /**
     * Sets only timestamp and token, the two values most calls need, leaving every other header
     * null.
     */
    public UserHeadParam(String timestamp, String token) {
        this.timestamp = timestamp;
        this.token = token;
    }

    /**
     * Signs the request: MD5 (hex) of the url without query string, the timestamp and the body.
     */
    public void setSign(String url, String body) {
        // The url is used exactly as passed; no query string is cut here, so the caller must strip
        // it. url must not be null, because the StringBuilder constructor throws outside the try
        // block.
        StringBuilder src = new StringBuilder(url);
        // A null timestamp or body is skipped rather than appended as the text "null". For
        // example, url "/a" with timestamp "100" and a null body digests "/a100".
        if (timestamp != null) {
            src.append(timestamp);
        }
        if (body != null) {
            src.append(body);
        }
        try {
            // Encoding as UTF-8 makes the digest the same on every device regardless of the
            // default charset.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(src.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                // Masking with 0xff and formatting as %02x gives two lowercase hex digits per
                // byte. Byte -1 becomes "ff" and byte 10 becomes "0a", so the 16-byte MD5 always
                // yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            this.sign = hex.toString();
        } catch (Exception e) {
            // Any failure leaves sign null rather than a partial value.
            this.sign = null;
        }
    }
}
