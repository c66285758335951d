/*
 * Binds a Topic to an INSERT OR REPLACE into Topic, so a topic_id that already exists has its row
 * replaced. The six placeholders follow the column list in order, with subscribed stored as 1 or 0
 * and pendingSubscribed as NULL, 1 or 0.
 */
package com.quavaren.push.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavaren.push.model.Topic;

class TopicInsertionAdapter extends EntityInsertionAdapter<Topic> {
    TopicInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `Topic` (`topic_id`,`name`,`display_name`,`description`,`subscribed`,`pendingSubscribed`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement stmt, Topic entity) {
        stmt.bindString(1, entity.getTopicId());
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDisplayName());
        stmt.bindString(4, entity.getDescription());
        stmt.bindLong(5, entity.isSubscribed() ? 1L : 0L);
        Integer tmp;
        // pendingSubscribed keeps three states: null binds SQL NULL, which the DAO reads back as
        // null, true binds 1 and false binds 0.
        tmp = entity.getPendingSubscribed() == null ? null : (entity.getPendingSubscribed() ? 1 : 0);
        if (tmp == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindLong(6, tmp.intValue());
        }
    }
}
