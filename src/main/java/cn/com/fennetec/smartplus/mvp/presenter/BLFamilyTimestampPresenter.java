/*
 * Sends one GET to the family timestamp URL through a new BLHttpGetAccessor on each call and maps
 * the response onto RequestTimestampResult.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;

import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;

/**
 * Fetches the server timestamp and the one-time AES key that sign and encrypt a family request.
 * Blocking: call it off the UI thread, once per request.
 */
public class BLFamilyTimestampPresenter {

    /** @return the timestamp and key, or null when the request failed */
    public static RequestTimestampResult getTimestamp(Context context) {
        BLHttpGetAccessor accessor = new BLHttpGetAccessor(context);
        // No extra parameters are sent; the class argument tells the accessor which type to parse
        // the reply into.
        return accessor.execute(BLApiUrls.Family.FAMILY_REQUEST_TIMESTAMP(), null, RequestTimestampResult.class);
    }
}
