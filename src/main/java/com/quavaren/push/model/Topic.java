/*
 * Immutable topic record from the server with a local pending choice layered on top. isSubscribed
 * prefers the pending value, and withSubscribed returns a copy carrying the new choice while
 * keeping the server's value.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class Topic {

    @Json(name = "topic_id")
    public final String topicId;
    public final String name;
    @Json(name = "display_name")
    public final String displayName;
    public final String description;
    public final boolean subscribed;
    /**
     * Null means no local change, so the server's subscribed value applies.
     */
    public final Boolean pendingSubscribed;

    public Topic(String topicId, String name, String displayName, String description, boolean subscribed, Boolean pendingSubscribed) {
        this.topicId = topicId;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.subscribed = subscribed;
        this.pendingSubscribed = pendingSubscribed;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public Boolean getPendingSubscribed() { return pendingSubscribed; }

    public boolean isSubscribed() {
        return (pendingSubscribed != null ? pendingSubscribed : subscribed);
    }

    public Topic withSubscribed(boolean isSubscribed) {
        // Asking for the current effective state returns this same instance.
        if (isSubscribed() == isSubscribed) return this;

        // From subscribed false and pending null, withSubscribed(true) keeps subscribed false and
        // stores pending true, so isSubscribed gives true.
        return new Topic(topicId, name, displayName, description, subscribed, isSubscribed);
    }

}
