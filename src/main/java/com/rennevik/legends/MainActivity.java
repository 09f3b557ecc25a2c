package com.rennevik.legends;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * The activity that Android starts. It loads the engine's library before any class with natives is
 * touched, sets every manager going, and hands its launch intent and each new intent to
 * DeepLinkDelegate.
 */
public class MainActivity extends ComponentActivity {
    static {
        System.loadLibrary("legends");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result launchers are registered here, before the activity is started.
        WebManager.initialize(this);
        WebLoginManager.getInstance().attachActivity(this);
        GoogleManager.getInstance().setActivity(this);
        FacebookManager.getInstance().setActivity(this);
        ContentDownloadManager.getInstance().setActivity(this);
        NetworkManager.getInstance().init(this);
        BillingDataSource.getInstance().setContext(this);
        AppsFlyerService.getInstance().initialize(this);
        FirebaseService.initialize(this);
        UpdateServiceBackend.initialize();
        DeepLinkDelegate.tryProcessIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DeepLinkDelegate.tryProcessIntent(intent);
    }
}
