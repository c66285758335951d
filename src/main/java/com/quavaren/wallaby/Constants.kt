/*
 * Top-level constants; JvmName lets Java code read them as static fields of Constants.
 */
@file:JvmName("Constants")

package com.quavaren.wallaby

const val REQUEST_CODE_VOICE_REC = 1

/** Argument keys of the feature fragments. */
const val FEATURE = "com.quavaren.wallaby.FEATURE"
const val CONTENTS = "com.quavaren.wallaby.CONTENTS"
