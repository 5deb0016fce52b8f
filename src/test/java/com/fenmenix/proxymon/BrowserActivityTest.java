/*
 * Checks that BrowserActivity loads the intent's URL into its WebView, and that the page client it
 * installs copies each started page's URL into url_view.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Test
    public void loadsLinkAndShowsEachStartedPage() {
        // setup runs onCreate through onResume, so the load has already happened when get returns.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/a"))).setup().get();
        WebView web = browser.findViewById(R.id.web_view);
        assertEquals("https://example.test/a", shadowOf(web).getLastLoadedUrl());
        // Calls the installed client directly, as a real page start would, with no favicon.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.test/b", null);
        assertEquals("https://example.test/b", ((TextView) browser.findViewById(R.id.url_view)).getText().toString());
    }
}
