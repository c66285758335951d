/*
 * Callback interface through which the menu reports the feature that has just become selected.
 */
package com.quavaren.wallaby.feature;

/**
 * Told when the feature selected in the menu changes.
 */
public interface MenuChangeListener {
    void onMenuChange(Feature feature);
}
