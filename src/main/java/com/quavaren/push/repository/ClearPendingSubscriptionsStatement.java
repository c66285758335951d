/*
 * Holds a reusable Room statement that sets pendingSubscribed to SQL NULL on every row of the
 * topic table, with nothing to bind.
 */
package com.quavaren.push.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ClearPendingSubscriptionsStatement extends SharedSQLiteStatement {
    ClearPendingSubscriptionsStatement(RoomDatabase db) {
        super(db);
    }

    @Override
    public String createQuery() {
        return "UPDATE topic SET pendingSubscribed = Null";
    }
}
