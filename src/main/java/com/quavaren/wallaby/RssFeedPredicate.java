/*
 * A Predicate whose test switches on an int id fixed at construction, so one class can stand for
 * either of two filters. Callers must choose the id to match the type of the elements being
 * filtered.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.Feature;

import java.util.function.Predicate;

/**
 * One predicate class serves two lambdas, chosen by the id given at construction.
 */
public final class RssFeedPredicate implements Predicate<Object> {
    /**
     * 0 picks the Feature test; every other value, negatives included, picks the Stream test.
     */
    public final int filterId;

    public RssFeedPredicate(int filterId) {
        this.filterId = filterId;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Id 0 tests a Feature for inline repeating display; any other id tests a Stream for
        // location being enabled. Objects of the wrong type throw ClassCastException.
        switch (this.filterId) {
            case 0:
                return ((Feature) obj).getDisplayType() == Feature.DisplayType.INLINE_REPEATING;
            default:
                return ((Stream) obj).isLocationEnabled();
        }
    }
}
