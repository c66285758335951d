package com.quavaren.wallaby.ext

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import java.util.ArrayList

// Uses the type-safe getter on API 33 and later.
fun <T : Parcelable> Bundle.getParcelableArrayListCompat(
    key: String?,
    clazz: Class<T>
): ArrayList<T>? {
    // TIRAMISU is API 33, where the typed overload was added and the untyped one deprecated.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, clazz)
    } else {
        // Older releases have no typed getter, so the result is cast without checking against
        // clazz.
        @Suppress("DEPRECATION")
        getParcelableArrayList(key)
    }
}

// Uses the type-safe getter on API 33 and later.
fun <T : Parcelable> Bundle.getParcelableCompat(key: String?, clazz: Class<T>): T? {
    // The typed getter also checks the stored value against clazz.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
}
