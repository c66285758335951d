/*
 * Exposes the push package's InstanceId as the installation identifier, turning its checked
 * IOException into an unchecked RuntimeException so callers need no try block.
 */
package com.quavaren.wallaby.util;

import android.content.Context;

import com.quavaren.push.InstanceId;

import java.io.IOException;

/**
 * The installation's identifier: the same one the push package registers with.
 */
public final class Installation {

    private Installation() {
    }

    public static String getIdentifier(Context context) {
        try {
            return InstanceId.get(context);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
