/*
 * Fragments register a callback to take Back and remove it afterwards; MainCommonActivity passes
 * each press only to the callback added last.
 */
package com.quavaren.wallaby;

/**
 * Implemented by host activities: lets a fragment take the Back button while it is shown.
 */
public interface BackButtonInterceptorInterface {

    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
}
