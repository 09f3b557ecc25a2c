package com.rennevik.legends;

import java.util.List;

public final class ListUtils {

    /**
     * Returns an immutable list containing the provided elements, in the specified order.
     *
     * @param e1 the first element
     * @param e2 the second element
     */
    public static List listOf(Object e1, Object e2) {
        // A null argument throws NullPointerException when ImmutableLists checks it.
        return ImmutableLists.copyToUnmodifiableList(new Object[]{e1, e2});
    }
}
