/*
 * Binds a Topic to an UPDATE OR ABORT that rewrites every column of the Topic row whose topic_id
 * matches the entity's own. A topic with no matching row updates nothing, and a constraint
 * conflict aborts only this statement's changes and raises an error.
 */
package com.quavaren.push.repository;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavaren.push.model.Topic;

class TopicUpdateAdapter extends EntityDeletionOrUpdateAdapter<Topic> {
    TopicUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "UPDATE OR ABORT `Topic` SET `topic_id` = ?,`name` = ?,`display_name` = ?,`description` = ?,`subscribed` = ?,`pendingSubscribed` = ? WHERE `topic_id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, Topic entity) {
        stmt.bindString(1, entity.getTopicId());
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDisplayName());
        stmt.bindString(4, entity.getDescription());
        stmt.bindLong(5, entity.isSubscribed() ? 1L : 0L);
        Integer tmp;
        // Uses the same three-state mapping as insertion, null to NULL, true to 1, false to 0, so
        // updated rows read back exactly as inserted ones.
        tmp = entity.getPendingSubscribed() == null ? null : (entity.getPendingSubscribed() ? 1 : 0);
        if (tmp == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindLong(6, tmp.intValue());
        }
        // Parameter 7 is the WHERE key, bound to the same id as parameter 1, so the row keeps its
        // key.
        stmt.bindString(7, entity.getTopicId());
    }
}
