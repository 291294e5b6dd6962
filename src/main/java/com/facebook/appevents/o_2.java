package com.facebook.appevents;

import android.util.SparseArray;

import java.util.Collection;

/**
 * Emptiness checks: true when the container is not null and holds something.
 */
public final class o_2 {
    private o_2() {
    }

    public static boolean c(SparseArray<?> array) {
        return array != null && array.size() > 0;
    }

    public static boolean d(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
