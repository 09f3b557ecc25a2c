/*
 * Shows a web page from the URL_KEY extra in a full-screen WebView with JavaScript on, caching off
 * and zoom controls enabled. onCreate validates the URL, builds the view, clears all cookies and
 * loads the page only inside the cookie callback; the view is put on screen only after the enter
 * animation. A main-frame load or HTTP error closes the activity, and navigation outside the
 * starting URL's prefix is blocked.
 */
package com.rennevik.legends;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

public class StoreWebViewActivity extends ComponentActivity {
    private LinearLayout rootLayout;
    private WebView webView;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Switching overview mode off and back on makes the WebView apply it again under the new
        // configuration.
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("URL_KEY");
        // An invalid URL finishes the activity before any view exists, so rootLayout and webView
        // stay null.
        if (!URLUtil.isValidUrl(url)) {
            finish();
            return;
        }
        rootLayout = new LinearLayout(this);
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only a failed main page closes the activity.
                if (request.isForMainFrame()) {
                    finish();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                if (!request.isForMainFrame())
                    return;

                view.stopLoading();
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation. Example: if url is A, a request for A
                // followed by /item loads, while any URL not beginning with A leaves the current
                // page in place.
                if (!request.getUrl().toString().startsWith(url.toString())) {
                    return true;
                }
                return false;
            }
        });

        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean success) {
                // The load waits until cookie removal completes and runs whatever the success flag
                // holds.
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Until this runs, the page loads without being on screen.
        setContentView(rootLayout);
    }
}
