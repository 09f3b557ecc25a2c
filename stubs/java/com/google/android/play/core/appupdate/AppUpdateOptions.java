// Stand-in for the in-app update library's update options, which are their own builder. The
// stand-in's update screen needs none of them.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    public static AppUpdateOptions newBuilder(int updateType) {
        return new AppUpdateOptions();
    }

    public AppUpdateOptions setAllowAssetPackDeletion(boolean allowAssetPackDeletion) {
        return this;
    }

    public AppUpdateOptions build() {
        return this;
    }
}
