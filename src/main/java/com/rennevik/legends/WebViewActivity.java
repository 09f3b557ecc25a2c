/*
 * Shows a login page in a WebView and returns its outcome to WebLoginManager. onCreate checks the
 * auth and redirect URLs, builds the view, clears all cookies and loads the auth URL inside the
 * cookie callback. When a navigation starts with the redirect URL, its code and error query
 * parameters become the result extras and the activity ends. Every result it sets is RESULT_OK,
 * with failures carrying text in the ERROR extra; leaving by back keeps the default
 * RESULT_CANCELED.
 */
package com.rennevik.legends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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

import java.util.Locale;

public class WebViewActivity extends ComponentActivity {
    private LinearLayout rootLayout;
    private WebView webView;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String authUrl = intent.getStringExtra(WebLoginManager.AUTH_URL);
        final String redirectUrl = intent.getStringExtra(WebLoginManager.REDIRECT_URL);
        boolean isAuthValid = URLUtil.isValidUrl(authUrl);
        // The redirect URL is only checked for being non-empty, since it is used as a text prefix
        // and never loaded.
        boolean isRedirectionValid = redirectUrl != null && !redirectUrl.isEmpty();
        if (!(isAuthValid && isRedirectionValid)) {
            // WebLoginManager turns this into -3 with the description "Error code: null; Error:
            // Wrong auth urls format; Error Description: null".
            setErrorAndFinish("Wrong auth urls format");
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
                if (request.isForMainFrame()) {
                    // Example: a WebResourceError code of -2 gives "onReceivedError: -2".
                    String errorText = "onReceivedError: " + error.getErrorCode();
                    setErrorAndFinish(errorText);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                if (!request.isForMainFrame())
                    return;
                // Example: status 404 with reason "Not Found" gives "onReceivedHttpError. Status
                // code: 404; Error: Not Found"; subframe errors return earlier.
                String errorText = String.format(Locale.ENGLISH,"onReceivedHttpError. Status code: %s; Error: %s",
                        response.getStatusCode(), response.getReasonPhrase());
                view.stopLoading();
                setErrorAndFinish(errorText);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Example: with redirect R, a request for R followed by "?code=abc" puts "abc"
                // under TOKEN and null under the three error keys. Returning true keeps the
                // WebView from loading the redirect target.
                if (url.toString().startsWith(redirectUrl)) {
                    final Intent intent = new Intent();
                    intent.putExtra(WebLoginManager.TOKEN, url.getQueryParameter("code"));
                    intent.putExtra(WebLoginManager.ERROR, url.getQueryParameter("error"));
                    intent.putExtra(WebLoginManager.ERROR_DESCRIPTION, url.getQueryParameter("error_description"));
                    intent.putExtra(WebLoginManager.PLATFORM_ERROR_CODE, url.getQueryParameter("error_code"));
                    deliverResult(intent);
                    return true;
                }
                return false;
            }
        });

        // Clearing cookies first means each login starts without stored web session cookies.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean success) {
                webView.loadUrl(authUrl);
            }
        });
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // The view is attached only after the enter animation, while the page may already be
        // loading.
        setContentView(rootLayout);
    }

    private void deliverResult(Intent intent) {
        // Because success and failure both use RESULT_OK, WebLoginManager tells them apart by the
        // ERROR extra.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setErrorAndFinish(String error) {
        Intent intent = new Intent();
        intent.putExtra(WebLoginManager.ERROR, error);
        deliverResult(intent);
    }
}
