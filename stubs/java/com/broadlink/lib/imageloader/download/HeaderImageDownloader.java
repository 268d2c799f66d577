// Stand-in part of the vendor image loader com.broadlink.lib.imageloader (not served): a Universal Image Loader
// downloader that adds the HttpHeaderFactoryer headers to each HTTP request.
package com.broadlink.lib.imageloader.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class HeaderImageDownloader extends BaseImageDownloader {

    public HeaderImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection conn = super.createConnection(url, extra);
        for (Map.Entry<String, String> header : HttpHeaderFactoryer.getHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }
}
