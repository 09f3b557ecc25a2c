/*
 * Turns an incoming intent into a deep link for native code. A VIEW intent supplies its data URI,
 * and a MAIN intent's "deeplink_action" extra becomes a URI with the app's custom scheme. Only
 * that scheme with host "app", or https with the fixed app-link host, is passed on, as path and
 * query.
 */
package com.rennevik.legends;

import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import androidx.annotation.NonNull;

public class DeepLinkDelegate {
    public static final String TAG = "DeepLinkDelegate";

    public static void tryProcessIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        BaseBundle extras = intent.getExtras();
        Uri uri;

        if (action.equals(Intent.ACTION_VIEW)) {
            uri = intent.getData();
        }
        else if (action.equals(Intent.ACTION_MAIN)) {
            if (extras == null) {
                return;
            }

            String deeplinkAction = extras.getString("deeplink_action");
            if (deeplinkAction == null) {
                return;
            }

            uri = Uri.parse(String.format("%s://%s", "com.wg.wowslegends", deeplinkAction));
        }
        else {
            return;
        }

        if (uri == null) {
            return;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        if (scheme == null || host == null || path == null)
        {
            PyLog.logWarning(TAG, "Cannot open link: " + uri);
            return;
        }

        boolean isDeepLink = scheme.equals("com.wg.wowslegends") && host.equals("app");
        boolean isAppLink = scheme.equals("https") && host.equals("deeplinks.example");

        if (!isDeepLink && !isAppLink) {
            PyLog.logWarning(TAG, "The link is not a deep link or an app link: " + uri);
            return;
        }

        // The query may be null when the link has none; the path was checked for null above.
        handleDeepLink(path, uri.getQuery());
    }

    public static native void handleDeepLink(@NonNull String path, String query);
}
