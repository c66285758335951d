/*
 * A fixed set of event types and one logging call with optional string data; MainCommonActivity
 * passes each call to its analytics helper and drops it until that helper exists.
 */
package com.quavaren.wallaby;

/**
 * Implemented by host activities: records analytics events.
 */
public interface EventTrackerInterface {

    enum EventType {
        AD_CLICK,
        ALARM_SET,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DESTROYED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_PLAY_STREAM,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        IMAGE_CLICK,
        PANEL_CLICK,
        PLAYER_INFO_BUTTON,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        STREAM_START,
        STREAM_STOP
    }

    /**
     * data is varargs, so a caller may pass nothing and the method gets an empty array.
     */
    void logEvent(EventType eventType, String... data);
}
