/*
 * Copies an array into a new list and returns it as an unmodifiable view; any null element throws
 * before the list is returned.
 */
package com.rennevik.legends;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {
    public static List copyToUnmodifiableList(Object[] elements) {
        ArrayList ret = new ArrayList<>(elements.length);
        for (Object element : elements) {
            Objects.requireNonNull(element);
            ret.add(element);
        }
        return Collections.unmodifiableList(ret);
    }
}
