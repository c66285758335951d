package com.quavaren.wallaby;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stamps a fixed User-Agent on each request, replacing any header of that name that is already
 * set.
 */
public final class WallabyCommonApplication$$ExternalSyntheticLambda0 implements Interceptor {
    public final String userAgent;

    public WallabyCommonApplication$$ExternalSyntheticLambda0(String str) {
        this.userAgent = str;
    }

    @Override // okhttp3.Interceptor
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        int i = WallabyCommonApplication.classInitFlag;
        return chain.proceed(chain.request().newBuilder().header("User-Agent", this.userAgent).build());
    }
}
