/*
 * Offers one filtering helper that copies the matching items of a collection into a new ArrayList.
 */
package com.pelnenix.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtility {

    private CollectionUtility() {
    }

    /**
     * The items the predicate accepts, in iteration order, as a new list; the source is unchanged.
     */
    public static <T> List<T> filter(Collection<? extends T> source, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        // A null source gives an empty list that can be changed, never null.
        if (source == null) {
            return result;
        }
        for (T item : source) {
            // A null predicate accepts every item, so the result is a plain copy of the source.
            if (predicate == null || predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
