/*
 * Two choices: no push messaging, or the JACAPUSH back end.
 */
package com.quavaren.wallaby;

/**
 * The push messaging back end the build uses.
 */
public enum PushProvider {
    NONE,
    JACAPUSH
}
