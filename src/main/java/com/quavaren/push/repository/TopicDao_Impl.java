/*
 * Implements the TopicDao reads and writes against the topic table of one RoomDatabase. The
 * constructor builds one insertion adapter, one update adapter and three shared statements, all
 * tied to that database, and each write method acquires what it needs, runs it inside a
 * transaction and releases it afterwards. Reads turn each cursor row into a Topic, mapping the
 * subscribed integer to a boolean and the nullable pendingSubscribed integer to a Boolean that
 * stays null for NULL. updateAll and updateSubscriptions run the TopicDao base logic inside one
 * transaction, so all of its steps commit or roll back together.
 */
package com.quavaren.push.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TopicDao_Impl extends TopicDao {
  public final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so inserting a topic_id that already exists replaces that row instead
  // of failing.
  public final EntityInsertionAdapter<Topic> __insertionAdapterOfTopic;

  public final EntityDeletionOrUpdateAdapter<Topic> __updateAdapterOfTopic;

  // Each shared statement is compiled once and reused; every acquire is paired with a release in a
  // finally block so the compiled statement can be handed out again.
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public final SharedSQLiteStatement __preparedStmtOfUpdateSubscription;

  public final SharedSQLiteStatement __preparedStmtOfClearPendingSubscriptions;

  public TopicDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTopic = new TopicInsertionAdapter(__db);
    this.__updateAdapterOfTopic = new TopicUpdateAdapter(__db);
    this.__preparedStmtOfDeleteAll = new DeleteAllTopicsStatement(__db);
    this.__preparedStmtOfUpdateSubscription = new UpdateTopicSubscriptionStatement(__db);
    this.__preparedStmtOfClearPendingSubscriptions = new ClearPendingSubscriptionsStatement(__db);
  }

  // Returns no converters because every column maps directly to a String, an integer or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public final void deleteAll() {
    // Fails fast if the calling thread is inside a suspending transaction, where this blocking
    // call is not allowed.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      // The transaction opens inside the outer try, so the statement is released even if
      // beginTransaction or the delete throws.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        // Without this mark, endTransaction rolls the delete back.
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public final void insertAll(final ArrayList<Topic> topics) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Topics are written in list order, so with INSERT OR REPLACE a later duplicate id
      // overwrites an earlier one; an empty list commits a transaction that changes nothing.
      __insertionAdapterOfTopic.insert(topics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePendingTopics(final List<? extends Topic> topics) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per topic, keyed by its topic_id; a topic whose id has no row changes
      // nothing, and the returned row count is discarded.
      __updateAdapterOfTopic.handleMultiple(topics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Topic>> getAll() {
    // The query is acquired once and reused on every rerun of the callable below, which is why it
    // is released in finalize rather than after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Topic ORDER BY name", 0);
    // The LiveData watches the topic table and reruns the callable whenever a write invalidates
    // that table while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[] {"topic"}, false, new Callable<List<Topic>>() {
      @Override
      public List<Topic> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, throwing if one is missing, so the column order of
          // SELECT * does not matter.
          final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
          final int _cursorIndexOfPendingSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSubscribed");
          final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Topic _item;
            final String _tmpTopicId;
            _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final boolean _tmpSubscribed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
            // Any nonzero value counts as subscribed, e.g. 1 gives true and 0 gives false.
            _tmpSubscribed = _tmp != 0;
            final Boolean _tmpPendingSubscribed;
            final Integer _tmp_1;
            // getInt cannot report NULL, so the null check comes first; this keeps three states:
            // NULL gives null, 0 gives false, and 1 gives true.
            if (_cursor.isNull(_cursorIndexOfPendingSubscribed)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfPendingSubscribed);
            }
            if (_tmp_1 == null) {
              _tmpPendingSubscribed = null;
            } else {
              _tmpPendingSubscribed = _tmp_1 != 0;
            }
            _item = new Topic(_tmpTopicId,_tmpName,_tmpDisplayName,_tmpDescription,_tmpSubscribed,_tmpPendingSubscribed);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public final void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public final void deleteMissing(final ArrayList<String> topicIds) {
    __db.assertNotSuspendingTransaction();
    // One placeholder is added per id, so ids [a, b] give "DELETE FROM topic WHERE topic_id NOT IN
    // (?,?)"; an empty list gives NOT IN (), which SQLite accepts as true for every row, deleting
    // them all.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM topic WHERE topic_id NOT IN (");
    final int _inputSize = topicIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled for each call because the placeholder count changes with the list size, so it
    // cannot be a shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // SQLite parameter indexes start at 1, so the nth id binds to index n.
    int _argIndex = 1;
    for (String _item : topicIds) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final ArrayList<Topic> topicsById(final ArrayList<String> topicIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only requested topics that also have a pending change are returned; an empty id list gives
    // IN (), which matches nothing, so the result is empty.
    _stringBuilder.append("SELECT * FROM topic WHERE topic_id in (");
    final int _inputSize = topicIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND pendingSubscribed IS NOT NULL");
    final String _sql = _stringBuilder.toString();
    // Takes a query from Room's pool sized for one argument per id; the finally block returns it
    // with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : topicIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Mapping below matches getAll, but the rows are read once and the cursor is closed before
    // returning.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
      final int _cursorIndexOfPendingSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSubscribed");
      final ArrayList<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Topic _item_1;
        final String _tmpTopicId;
        _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
        _tmpSubscribed = _tmp != 0;
        final Boolean _tmpPendingSubscribed;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPendingSubscribed)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfPendingSubscribed);
        }
        if (_tmp_1 == null) {
          _tmpPendingSubscribed = null;
        } else {
          _tmpPendingSubscribed = _tmp_1 != 0;
        }
        _item_1 = new Topic(_tmpTopicId,_tmpName,_tmpDisplayName,_tmpDescription,_tmpSubscribed,_tmpPendingSubscribed);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor is closed, so the pooled query is not reused while rows are
      // still being read.
      _statement.release();
    }
  }

  @Override
  public final void updateSubscription(final int subscribed, final String topicId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSubscription.acquire();
    int _argIndex = 1;
    // The bind order follows the SQL: index 1 is the subscribed value and index 2 is the topic_id
    // in the WHERE clause.
    _stmt.bindLong(_argIndex, subscribed);
    _argIndex = 2;
    _stmt.bindString(_argIndex, topicId);
    try {
      __db.beginTransaction();
      try {
        // In one statement this sets the confirmed flag and clears that topic's pendingSubscribed,
        // so the topic stops counting in getPendingCount.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateSubscription.release(_stmt);
    }
  }

  @Override
  public void clearPendingSubscriptions() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPendingSubscriptions.acquire();
    try {
      __db.beginTransaction();
      try {
        // Clears pending state on every row, after which getPendingCount returns 0 and topicsById
        // returns an empty list.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearPendingSubscriptions.release(_stmt);
    }
  }

  @Override
  public void updateAll(final List<? extends Topic> topics) {
    // Wraps the base logic in one transaction; if it throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back every step it made.
    __db.beginTransaction();
    try {
      super.updateAll(topics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSubscriptions(final List<? extends Subscription> subscriptions) {
    // Same pattern as updateAll: every change the base method makes for the subscription list
    // commits together or not at all.
    __db.beginTransaction();
    try {
      super.updateSubscriptions(subscriptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM topic";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table, so this normally reads 0 from that row;
      // the else branch only covers a cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getPendingCount() {
    // Counts the same rows topicsById can return: topics whose pendingSubscribed is set to either
    // true or false.
    final String _sql = "SELECT COUNT(*) FROM topic WHERE pendingSubscribed IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
