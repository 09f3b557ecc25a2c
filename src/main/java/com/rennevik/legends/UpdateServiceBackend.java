/*
 * Checks for and starts app updates through the Play update manager, and reports outcomes to
 * native callbacks along with the caller's requestCode. Each static entry point builds a new
 * instance. Its constructor creates the manager for the activity and starts one update-info query,
 * and the instance method then attaches success and failure listeners to that task. Availability
 * is reported as 0 to 4, and flow results as 0 for RESULT_OK, 1 for RESULT_CANCELED and 2 for any
 * other outcome. Loading the class runs nativeInit.
 */
package com.rennevik.legends;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallException;

import java.lang.ref.WeakReference;

public class UpdateServiceBackend {
    /**
     * The activity is held weakly, so this object does not keep it alive; getActivity returns null
     * once the activity is collected.
     */
    private final WeakReference<Activity> activityRef;
    private final AppUpdateManager appUpdateManager;
    private final Task<AppUpdateInfo> updateInfoTask;

    static {
        nativeInit();
    }

    private UpdateServiceBackend(Activity activity) {
        this.activityRef = new WeakReference<>(activity);

        appUpdateManager = AppUpdateManagerFactory.create(getActivity());

        // The query starts here, once per instance, and every listener the instance adds attaches
        // to this same task.
        updateInfoTask = appUpdateManager.getAppUpdateInfo();
    }

    public static void initialize() {
        // Calling this loads the class, which runs the native initialization.
    }

    public static void checkUpdateAvailabilityAsync(Activity activity, final int requestCode) {
        // No instance is cached, so each call gets its own manager and its own info query.
        UpdateServiceBackend instance = new UpdateServiceBackend(activity);
        instance.checkUpdateAvailabilityAsync(requestCode);
    }

    public static void startNativeUpdateFlowAsync(Activity activity, final int requestCode) {
        UpdateServiceBackend instance = new UpdateServiceBackend(activity);
        instance.startNativeUpdateFlowAsync(requestCode);
    }

    public void checkUpdateAvailabilityAsync(final int requestCode) {
        updateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo updateInfo) {
                int availability = computeAvailabilityCode(updateInfo);


                // The requestCode is passed back unchanged so the native side can match the reply
                // to its request.
                onGotUpdateAvailability(availability, requestCode);
            }
        });
        updateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Failures report 0, except an InstallException whose error code is -10, which reports 4.
                int availability = 0;

                if (exception instanceof InstallException && ((InstallException) exception).getErrorCode() == -10)
                    availability = 4;


                onGotUpdateAvailability(availability, requestCode);
            }
        });
    }

    /**
     * A failure of the info task reports 2, the same code as an unexpected activity result.
     */
    public void startNativeUpdateFlowAsync(final int requestCode) {
        updateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo updateInfo) {
                // 2: update available; 1: immediate update type
                if (updateInfo.updateAvailability() == 2
                        && updateInfo.isUpdateTypeAllowed(1)) {
                    launchUpdateFlow(updateInfo, requestCode);
                } else {
                    // Any availability other than 2, or 2 without type 1 allowed, ends the flow
                    // with 2 and launches nothing.
                    onUpdateFlowFinished(2, requestCode);
                }
            }
        });
        updateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                onUpdateFlowFinished(2, requestCode);
            }
        });
    }

    /**
     * updateAvailability() values 1, 2 and 3 pass through unchanged; any other value gives 0. For example, 5 gives
     * 0.
     */
    private static int computeAvailabilityCode(AppUpdateInfo updateInfo) {
        int availability = 0;
        switch (updateInfo.updateAvailability()) {
            case 1: {
                availability = 1;
                break;
            }
            case 2: {
                availability = 2;
                break;
            }
            case 3: {
                availability = 3;
                break;
            }
            default: {
            }
        }
        return availability;
    }

    /**
     * Example: RESULT_OK (-1) gives 0, RESULT_CANCELED (0) gives 1, and any other code, such as 1,
     * gives 2.
     */
    private static int toFlowResult(final int activityResult) {
        switch (activityResult) {
            case Activity.RESULT_OK: {
                return 0;
            }
            case Activity.RESULT_CANCELED: {
                return 1;
            }
            default: {
                return 2;
            }
        }
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    private void launchUpdateFlow(final AppUpdateInfo updateInfo, final int requestCode) {
        // 1: immediate update type
        AppUpdateOptions updateOptions = AppUpdateOptions.newBuilder(1)
                .setAllowAssetPackDeletion(false)
                .build();
        // Start an update.
        Task<Integer> startUpdateTask = this.appUpdateManager.startUpdateFlow(updateInfo, getActivity(), updateOptions);
        // The task's Integer goes through toFlowResult, so it is treated as an activity result
        // code.
        startUpdateTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer resultCode) {
                onUpdateFlowFinished(toFlowResult(resultCode), requestCode);
            }
        });
        // A failure to start the flow reports 2, as a failure of the info task does.
        startUpdateTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                onUpdateFlowFinished(2, requestCode);
            }
        });
    }
    private static native void nativeInit();

    /**
     * Both callbacks are static native methods; the first number carries the codes above, and
     * requestCode is echoed from the caller.
     */
    private static native void onGotUpdateAvailability(final int availability, final int requestCode);
    private static native void onUpdateFlowFinished(final int result, final int requestCode);
}
