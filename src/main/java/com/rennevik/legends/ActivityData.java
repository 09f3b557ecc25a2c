/*
 * Pairs a non-null URL string with an Activity in two public, mutable fields set by the
 * constructor.
 */
package com.rennevik.legends;

import android.app.Activity;

import androidx.annotation.NonNull;

class ActivityData {
    @NonNull
    public String url;
    @NonNull
    public android.app.Activity activity;

    public ActivityData(@NonNull String u, @NonNull Activity a) {
        url = u;
        activity = a;
    }
}
