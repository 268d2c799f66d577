/*
 * Wraps the shared ImageLoader. The first getInstence call creates the single instance and, if the
 * loader is not yet set up, configures it with defaults. Both loading methods pass their path
 * through toUri, so plain file paths work the same as urls.
 */
package cn.com.fennetec.smartplus.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.broadlink.lib.imageloader.core.ImageLoader;
import com.broadlink.lib.imageloader.core.ImageLoaderConfiguration;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;

/**
 * Shows pictures from urls and files through the shared image loader, which is set up on first use.
 */
public class BLImageLoaderUtils {

    private static BLImageLoaderUtils mInstence;

    private final ImageLoader mImageLoader;

    private BLImageLoaderUtils(Context context) {
        mImageLoader = ImageLoader.getInstance();
        if (!mImageLoader.isInited()) {
            // Checking isInited keeps any configuration made elsewhere, and the application
            // context keeps the long-lived loader from holding an Activity.
            mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static synchronized BLImageLoaderUtils getInstence(Context context) {
        if (mInstence == null) {
            mInstence = new BLImageLoaderUtils(context);
        }
        return mInstence;
    }

    /**
     * A local path is shown as a file; urls as they are. The listener may be null.
     */
    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        mImageLoader.displayImage(toUri(uri), imageView, listener);
    }

    public Bitmap loadImageSync(String uri) {
        return mImageLoader.loadImageSync(toUri(uri));
    }

    private static String toUri(String uri) {
        if (uri != null && uri.startsWith("/")) {
            return "file://" + uri;
        }
        return uri;
    }
}
