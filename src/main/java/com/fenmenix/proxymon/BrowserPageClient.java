/*
 * Keeps the browser activity's address field in step with the WebView by writing each page's URL
 * into it when that page starts loading.
 */
package com.fenmenix.proxymon;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserPageClient extends WebViewClient {
    // fields
    private BrowserActivity activity = null;

    // constructors
    BrowserPageClient(final BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    final public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // This replaces any text already in the field, including text the user typed.
        activity.urlView.setText(url);
    }
}
