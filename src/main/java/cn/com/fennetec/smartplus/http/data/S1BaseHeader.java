/*
 * Base of the S1 request headers. The constructor stamps the current time through setTimestamp,
 * which also derives the token, so every subclass starts with a matching timestamp and token.
 * timestart and timeend are optional and stay null unless set.
 */
package cn.com.fennetec.smartplus.http.data;

import android.content.Context;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;

/**
 * Header of the S1 sensor cloud calls: timestamp, token derived from it and an optional time range.
 */
public class S1BaseHeader {
    private String timestamp;
    private String token;
    private String timestart;
    private String timeend;

    public String getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestart() {
        return timestart;
    }

    public void setTimestart(String timestart) {
        this.timestart = timestart;
    }

    public String getTimeend() {
        return timeend;
    }

    public void setTimeend(String timeend) {
        this.timeend = timeend;
    }

    public S1BaseHeader(Context context) {
        // Integer division of the milliseconds by 1000 drops the fraction, e.g. 1234567890123
        // becomes "1234567890".
        setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** Also derives the token, so set the timestamp before reading the token. */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        // The token is the SHA1 of a fixed prefix, the timestamp text and a fixed suffix, so it
        // changes with every timestamp. A value given to setToken is replaced by the next
        // setTimestamp call.
        this.token = BLEncryptUtils.SHA1("dna.broadlink.com.cn" + timestamp + "YOUR_TOKEN_SALT");
    }
}
