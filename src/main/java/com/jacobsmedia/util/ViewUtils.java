/*
 * Hands out a fresh view id from the platform generator, for views built in code.
 */
package com.jacobsmedia.util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
