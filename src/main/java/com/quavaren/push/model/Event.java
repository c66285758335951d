/*
 * Immutable report of one action on one message by one device, serialized with Moshi using
 * message_id and device_id as keys. Two factories fix the event name to "Clicked" or "Received".
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class Event {

    @Json(name = "message_id")
    public final String messageId;
    @Json(name = "device_id")
    public final String deviceId;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public final String event;

    public Event(String messageId, String deviceId, String event) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.event = event;
    }

    /**
     * Use these factories rather than the constructor so the event string matches one of the two
     * names.
     */
    public static Event newClicked(String messageId, String deviceId) {
        return new Event(messageId, deviceId, "Clicked");
    }

    public static Event newReceived(String messageId, String deviceId) {
        return new Event(messageId, deviceId, "Received");
    }

    @Override
    public String toString() {
        return "Event{" +
                "messageId=" + messageId +
                ", deviceId='" + deviceId + '\'' +
                ", event='" + event + '\'' +
                '}';
    }

}
