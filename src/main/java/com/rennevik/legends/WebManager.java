/*
 * Opens URLs either in the system browser or in StoreWebViewActivity. initialize stores a static
 * launcher whose callback ignores the result, and openWebView needs it set first, because it
 * launches the activity through it with the URL under URL_KEY. launchExternalBrowser starts a
 * browsable VIEW intent only when some activity resolves it, and otherwise does nothing. Loading
 * the class runs nativeInit.
 */
package com.rennevik.legends;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

public final class WebManager {
    public static androidx.activity.result.ActivityResultLauncher<android.content.Intent> webActivityResultLauncher;

    public static void initialize(ComponentActivity activity) {
        webActivityResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {}});
    }

    public static void launchExternalBrowser(MainActivity activity, String url) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (browseIntent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivity(browseIntent);
    }

    private static native void nativeInit();

    public static void openWebView(ComponentActivity activity, String url) {
        final Intent intent = new Intent(activity, StoreWebViewActivity.class);
        // This key must match the one StoreWebViewActivity reads in onCreate.
        intent.putExtra("URL_KEY", url);

        webActivityResultLauncher.launch(intent);
    }

    static {
        nativeInit();
    }
}
