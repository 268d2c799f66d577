/*
 * Shows the web page from INTENT_URL under the title INTENT_TITLE, keeps link navigation inside
 * the WebView, and shows load progress in a bar. When INTENT_NAME is supplied, it becomes the text
 * of a right-hand title button. That button launches the activity class named by INTENT_ACTION,
 * forwarding INTENT_OBJECT and INTENT_ROOM. Leaving through back always reports RESULT_OK to the
 * caller.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class WebActivity extends TitleActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mLeftName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);

        setBackWhiteVisible();

        mLeftName = getIntent().getStringExtra("INTENT_NAME");

        setTitle(getIntent().getStringExtra("INTENT_TITLE"));

        findView();

        setListener();

        initView();

    }

    private void findView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mWebView = (WebView) findViewById(R.id.webview);
    }

    private void setListener() {
        // Without INTENT_NAME, no right-hand button is added.
        if (mLeftName != null) {
            setRightButtonOnClickListener(mLeftName, getResources().getColor(R.color.green), new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_OBJECT", getIntent()
                            .getSerializableExtra("INTENT_OBJECT"));
                    intent.setClassName(WebActivity.this, getIntent().getStringExtra("INTENT_ACTION"));
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));

                    startActivity(intent);
                }
            });
        }
    }

    private void initView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setUseWideViewPort(true);
        // 设置加载进来的页面自适应手机屏幕
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // Clears the cache, including disk files, before loading, so the page is fetched again.
        mWebView.clearCache(true);

        mWebView.setWebViewClient(new WebViewClientDemo());

        mWebView.loadUrl(getIntent().getStringExtra("INTENT_URL"));
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. For lower values, the bar is shown and given a value
                // only if it was hidden, so later updates while it is visible leave its value
                // unchanged.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                    mProgressBar.postInvalidate();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    protected void back() {

        // Sets the result before the base class handles leaving, so a caller waiting for a result
        // sees RESULT_OK.
        setResult(RESULT_OK);

        super.back();
    }

    private class WebViewClientDemo extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            // All other URLs load in this same WebView rather than an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
