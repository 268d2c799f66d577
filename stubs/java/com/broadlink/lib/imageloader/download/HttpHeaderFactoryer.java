// Stand-in for com.broadlink.lib.imageloader.download.HttpHeaderFactoryer (vendor image loader, not served):
// shared HTTP headers sent with every image download (see HeaderImageDownloader).
package com.broadlink.lib.imageloader.download;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaderFactoryer {

    private static final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    public static synchronized void setHeader(String name, String value) {
        if (value == null) {
            mHeaders.remove(name);
        } else {
            mHeaders.put(name, value);
        }
    }

    public static synchronized Map<String, String> getHeaders() {
        return new LinkedHashMap<String, String>(mHeaders);
    }
}
