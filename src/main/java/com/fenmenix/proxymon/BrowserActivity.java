/*
 * Shows the page named by the launching intent's data in a WebView, with a text view that the
 * installed page client updates as pages start. BrowserActivityTest checks both the load and that
 * update.
 */
package com.fenmenix.proxymon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * A small browser for the http and https links that the app is asked to open.
 */
public final class BrowserActivity extends Activity {
    // fields
    TextView urlView = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        urlView = (TextView) findViewById(R.id.url_view);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new BrowserPageClient(this));
        // The client is set before the load, so even the first page start reaches it.
        // getDataString is the intent's whole URI.
        webView.loadUrl(getIntent().getDataString());
    }
}
