/*
 * Holds a reusable Room statement that removes every row from the topic table, with no arguments
 * to bind.
 */
package com.quavaren.push.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteAllTopicsStatement extends SharedSQLiteStatement {
    DeleteAllTopicsStatement(RoomDatabase db) {
        super(db);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM topic";
    }
}
