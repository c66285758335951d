/*
 * Gives other code read access to the active push back end, and read and write access to the
 * user's push setting.
 */
package com.quavaren.wallaby;

/**
 * Implemented by the application: which push provider is active and whether the user wants push
 * messages.
 */
public interface PushManagerInterface {
    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);
}
