/*
 * Adds nothing to HttpAccessor except fixing the mode to METHOD_GET, so each call sends a GET with
 * no body.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;

/**
 * HTTP GET accessor: the head object's fields become headers and the parameter's fields the
 * query string.
 */
public class BLHttpGetAccessor extends HttpAccessor {

    public BLHttpGetAccessor(Context context) {
        super(context, METHOD_GET);
    }
}
