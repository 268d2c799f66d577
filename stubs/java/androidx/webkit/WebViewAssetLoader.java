// Stand-in for androidx.webkit's WebViewAssetLoader, which Cordova 10's web view client uses and
// which cannot be had here (androidx is not served from Maven Central). It serves a request whose
// scheme (https, or http when allowed), host and path prefix match a registered handler.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub declares no ready-made path handlers, while the library's class offers
 * AssetsPathHandler, ResourcesPathHandler and InternalStoragePathHandler; only PathHandler
 * implementations written by the caller can be registered here.
 */
public final class WebViewAssetLoader {

    public static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private static final class PathMatcher {
        final boolean mHttpEnabled;
        final String mAuthority;
        final String mPath;
        final PathHandler mHandler;

        PathMatcher(String authority, String path, boolean httpEnabled, PathHandler handler) {
            mHttpEnabled = httpEnabled;
            mAuthority = authority;
            mPath = path;
            mHandler = handler;
        }

        boolean match(Uri uri) {
            if ("http".equals(uri.getScheme()) && !mHttpEnabled) {
                return false;
            }
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                return false;
            }
            return mAuthority.equals(uri.getAuthority()) && uri.getPath() != null && uri.getPath().startsWith(mPath);
        }

        String suffix(String path) {
            return path.replaceFirst(mPath, "");
        }
    }

    private final List<PathMatcher> mMatchers;

    private WebViewAssetLoader(List<PathMatcher> matchers) {
        mMatchers = matchers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        for (PathMatcher matcher : mMatchers) {
            if (!matcher.match(url)) {
                continue;
            }
            WebResourceResponse response = matcher.mHandler.handle(matcher.suffix(url.getPath()));
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    public static final class Builder {
        private boolean mHttpAllowed;
        private String mDomain = DEFAULT_DOMAIN;
        private final List<String[]> mPaths = new ArrayList<String[]>();
        private final List<PathHandler> mHandlers = new ArrayList<PathHandler>();

        public Builder setDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder setHttpAllowed(boolean httpAllowed) {
            mHttpAllowed = httpAllowed;
            return this;
        }

        /** The path must start and end with "/". */
        public Builder addPathHandler(String path, PathHandler handler) {
            if (path.isEmpty() || path.charAt(0) != '/' || !path.endsWith("/")) {
                throw new IllegalArgumentException("Path should start and end with a slash: " + path);
            }
            mPaths.add(new String[]{path});
            mHandlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            List<PathMatcher> matchers = new ArrayList<PathMatcher>();
            for (int i = 0; i < mPaths.size(); i++) {
                matchers.add(new PathMatcher(mDomain, mPaths.get(i)[0], mHttpAllowed, mHandlers.get(i)));
            }
            return new WebViewAssetLoader(matchers);
        }
    }
}
