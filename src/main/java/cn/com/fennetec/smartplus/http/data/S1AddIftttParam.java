/*
 * Extends S1BaseHeader with a deviceid. Its constructor runs the base constructor, so timestamp
 * and token are set at creation.
 */
package cn.com.fennetec.smartplus.http.data;

import android.content.Context;

/**
 * Header of the upload of a new S1 linkage: the S1 mac without separators.
 */
public class S1AddIftttParam extends S1BaseHeader {
    private String deviceid;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public S1AddIftttParam(Context context) {
        super(context);
    }
}
