package com.rennevik.legends;

import android.content.Intent;

public class ShareManager {
    public static void shareTextMobile(MainActivity mainActivity, String strShareData) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        new StringBuilder().append("sharing data ").append(strShareData);
        sendIntent.putExtra(Intent.EXTRA_TEXT, strShareData);
        sendIntent.setType("text/plain");

        // A null title still shows the system chooser, even when only one app can take the text.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        mainActivity.startActivity(shareIntent);
    }
}
