/*
 * Small state value wrapping an int, with three shared constants for none, loading and error;
 * toString names only those three codes.
 */
package com.quavaren.push.model;

import androidx.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public final class Status {

    public static final Status NONE = new Status(0);
    public static final Status LOADING = new Status(1);
    public static final Status ERROR = new Status(2);

    public final int value;

    public Status(int value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        switch (value) {
            case 0 : return "NONE";
            case 1 : return "LOADING";
            case 2 : return "ERROR";
            // Any other value passed to the public constructor makes toString throw.
            default: throw new IllegalStateException("Invalid status");
        }
    }

    @Override
    public int hashCode() {
        return value;
    }

}
