// Stand-in for the in-app update library's update info: the availability (1: none, 2: available,
// 3: in progress) and the update types (0: flexible, 1: immediate) that are allowed.
package i4;

import java.util.Arrays;

public class a_2 {
    private final int availability;
    private final int[] allowedTypes;

    public a_2(int availability, int... allowedTypes) {
        this.availability = availability;
        this.allowedTypes = allowedTypes;
    }

    public int c() {
        return availability;
    }

    public boolean a(int updateType) {
        return Arrays.stream(allowedTypes).anyMatch(type -> type == updateType);
    }
}
