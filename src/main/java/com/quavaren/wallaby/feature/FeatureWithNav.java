/*
 * Default methods let a fragment with no inner navigation implement this without writing anything.
 */
package com.quavaren.wallaby.feature;

/**
 * A feature fragment with its own back stack, which the host asks to go back or to clear.
 */
public interface FeatureWithNav {
    /**
     * @return whether a step back was taken; false when there is nothing to go back to.
     */
    default boolean goBack() {
        // By default a back step is never consumed.
        return false;
    }

    default void clearBackStack() {
    }
}
