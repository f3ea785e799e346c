/*
 * Shows the web page passed as the URL intent extra in a WebView, under a toolbar that displays
 * the current address and closes the screen. Invalid URLs end the activity at once, and back
 * presses step through page history before leaving.
 */
package com.fendavan.sdk.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendavan.sdk.R;

public class RokoWebViewActivity extends Activity {

    public static final String TAG = RokoWebViewActivity.class.getSimpleName();
    public static final String URL_EXTRA_NAME = "URL";

    private WebView webView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra(URL_EXTRA_NAME);
        // The URL needs both an http or https scheme and a match against the Android web URL
        // pattern; otherwise the activity finishes before any view is set up, leaving webView
        // null.
        if (!URLUtil.isNetworkUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            Log.e(TAG, "incorrect url: " + url);
            finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(url);
        toolbar.setNavigationIcon(R.drawable.ic_close_white);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.roko_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Keeps the toolbar title on the address of each page as it starts loading,
                // including followed links and redirects.
                toolbar.setTitle(url);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The null check covers the early finish in onCreate, where webView is never assigned.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
