/*
 * Immutable pair of a topic id and a subscribed flag that Moshi writes as one element of a
 * subscription update.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

/**
 * One topic's subscription state in a {@link SubscriptionUpdate}; the Json annotations give the
 * wire names.
 */
public class Subscription {

    @Json(name = "topic_id")
    public final String topicId;
    /**
     * Has no Json annotation, so Moshi writes it under its field name, subscribed.
     */
    public final boolean subscribed;

    public Subscription(String topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public String toString() {
        return "Subscription{topicId='" + topicId + "', subscribed=" + subscribed + '}';
    }

}
