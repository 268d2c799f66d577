/*
 * Reuses every field of S1AddIftttParam for a linkage change and adds only md5 to name the linkage
 * being replaced.
 */
package cn.com.fennetec.smartplus.http.data;

import android.content.Context;

/**
 * Header of the change of an S1 linkage: md5 is the id of the linkage being replaced.
 */
public class S1UpdateIftttParam extends S1AddIftttParam {
    private String md5;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The Context is passed on to S1AddIftttParam; this class needs nothing else to be built.
     */
    public S1UpdateIftttParam(Context context) {
        super(context);
    }
}
