/*
 * Routes log messages to a native logger. Info, debug and trace only forward the tag and message,
 * while warnings are also written to the Android log at warning level.
 */
package com.rennevik.legends;

import android.util.Log;

import androidx.annotation.NonNull;

public class PyLog {
    static native private void pyLogNative(@NonNull String tag, @NonNull String msg);

    static void logInfo(@NonNull String tag, @NonNull String msg) {
        pyLogNative(tag, msg);
    }

    static void logDebug(@NonNull String tag, @NonNull String msg) {
        pyLogNative(tag, msg);
    }

    static void logTrace(@NonNull String tag, @NonNull String msg) {
        pyLogNative(tag, msg);
    }

    static void logWarning(@NonNull String tag, @NonNull String msg) {
        Log.w(tag, msg);
        pyLogNative(tag, msg);
    }
}
