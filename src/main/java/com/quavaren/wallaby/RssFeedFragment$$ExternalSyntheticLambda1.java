package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.Feature;

import java.util.function.Predicate;

/**
 * One predicate class serves two lambdas, chosen by the id given at construction.
 */
public final class RssFeedFragment$$ExternalSyntheticLambda1 implements Predicate<Object> {
    public final int $r8$classId;

    public RssFeedFragment$$ExternalSyntheticLambda1(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Id 0 tests a Feature for inline repeating display; any other id tests a Stream for
        // location being enabled. Objects of the wrong type throw ClassCastException.
        switch ($r8$classId) {
            case 0:
                Feature feature = (Feature) obj;
                int i = RssFeedFragment.classInitFlag;
                return feature.getDisplayType() == Feature.DisplayType.INLINE_REPEATING;
            default:
                return ((Stream) obj).isLocationEnabled();
        }
    }
}
