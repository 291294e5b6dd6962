package com.facebook.appevents;

import android.util.SparseArray;

import java.util.Collection;

/**
 * Emptiness checks: true when the container is not null and holds something.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isNotEmpty(SparseArray<?> array) {
        return array != null && array.size() > 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
