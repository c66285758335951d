/*
 * Holds a reusable statement that sets one topic's subscribed value and clears its
 * pendingSubscribed in a single update, binding subscribed first and topic_id second.
 */
package com.quavaren.push.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateTopicSubscriptionStatement extends SharedSQLiteStatement {
    UpdateTopicSubscriptionStatement(RoomDatabase db) {
        super(db);
    }

    @Override
    public String createQuery() {
        return "UPDATE topic SET subscribed = ?, pendingSubscribed = Null WHERE topic_id = ?";
    }
}
