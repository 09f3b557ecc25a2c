/*
 * Sends text through the system share sheet: an ACTION_SEND intent carrying the text as EXTRA_TEXT
 * with type text/plain is wrapped in an untitled chooser and started from the activity.
 */
package com.rennevik.legends;

import android.content.Intent;

public class ShareManager {
    public static void shareTextMobile(MainActivity mainActivity, String strShareData) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, strShareData);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        mainActivity.startActivity(shareIntent);
    }
}
