package com.quavaren.intown;

public final class BuildConfig {
}
