/*
 * Extends BaseResult with two strings, the server timestamp and a key in hex text. Both stay null
 * until set, and neither is validated or decoded here.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Server timestamp and the AES key (hex text in the JSON) used to encrypt the following request.
 */
public class RequestTimestampResult extends BaseResult {
    private String timestamp;
    private String key;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
