// Stand-in for the in-app update library's update manager, with the store's side of it: no update
// is available until a test publishes one, and the store's update screen declines
// (RESULT_CANCELED) unless a test sets another answer. Nothing leaves the machine.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    /** What the store has for this app. */
    public static AppUpdateInfo published = new AppUpdateInfo(1);
    /** When set, the availability check fails with it. */
    public static Exception checkFailure;
    /** The activity result that the store's update screen gives. */
    public static int flowResult = Activity.RESULT_CANCELED;

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return checkFailure == null ? Tasks.forResult(published) : Tasks.forException(checkFailure);
    }

    /** Runs the store's update screen; the task answers its activity result. */
    public Task<Integer> startUpdateFlow(AppUpdateInfo updateInfo, Activity activity, AppUpdateOptions options) {
        return Tasks.forResult(flowResult);
    }
}
