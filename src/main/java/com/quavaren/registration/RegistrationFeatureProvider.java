/*
 * Declares what registration clients need from their host: TritonClient reports login screens
 * opening and closing here, sends its requests through getRequestQueue and opens web pages through
 * showWebsite.
 */
package com.quavaren.registration;

import com.android.volley.RequestQueue;

/**
 * Host activity callbacks the registration clients report to: session start, login screens and
 * changes of the user level.
 */
public interface RegistrationFeatureProvider {
    void onUserLevelChanged();

    void loginStarted();

    void loginFinished(boolean loggedIn);

    void onSessionStarted(boolean showWelcome);

    void onSessionError(String message);

    RequestQueue getRequestQueue();

    void showWebsite(String url, int foregroundColor, int backgroundColor);
}
