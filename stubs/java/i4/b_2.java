// Stand-in for the in-app update library's update manager, with the store's side of it: no update
// is available until a test publishes one, and the store's update screen declines
// (RESULT_CANCELED) unless a test sets another answer. Nothing leaves the machine.
package i4;

import android.app.Activity;

import h4.i_2;

public class b_2 {
    /** What the store has for this app. */
    public static a_2 published = new a_2(1);
    /** When set, the availability check fails with it. */
    public static Exception checkFailure;
    /** The activity result that the store's update screen gives. */
    public static int flowResult = Activity.RESULT_CANCELED;

    /** Checks for an update. */
    public i_2<a_2> b() {
        return new i_2<>(checkFailure == null ? published : null, checkFailure);
    }

    /** Runs the store's update screen; the task answers its activity result. */
    public i_2<Integer> a(a_2 updateInfo, Activity activity, d_2 options) {
        return new i_2<>(flowResult, null);
    }
}
