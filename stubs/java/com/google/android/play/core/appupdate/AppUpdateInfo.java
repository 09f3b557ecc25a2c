// Stand-in for the in-app update library's update info: the availability (1: none, 2: available,
// 3: in progress) and the update types (0: flexible, 1: immediate) that are allowed.
package com.google.android.play.core.appupdate;

import java.util.Arrays;

public class AppUpdateInfo {
    private final int availability;
    private final int[] allowedTypes;

    public AppUpdateInfo(int availability, int... allowedTypes) {
        this.availability = availability;
        this.allowedTypes = allowedTypes;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return Arrays.stream(allowedTypes).anyMatch(type -> type == updateType);
    }
}
