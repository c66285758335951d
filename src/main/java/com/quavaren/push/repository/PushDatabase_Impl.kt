/*
 * Builds the SQLite layer behind PushDatabase for a single Topic table. createOpenHelper plugs a
 * RoomOpenHelper delegate into the helper built by the configuration's factory, and that delegate
 * creates, validates and migrates the table. The delegate's create, open and destructive-migration
 * hooks forward to the registered callbacks. The invalidation tracker watches Topic, and topicDao
 * builds its DAO lazily on first request.
 */
package com.quavaren.push.repository

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress("UNCHECKED_CAST")
internal class PushDatabase_Impl : PushDatabase() {

  /**
   * This is volatile so that a DAO published under the lock in topicDao is visible to other
   * threads on the unlocked fast path.
   */
  @Volatile
  private var _topicDao: TopicDao? = null

  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(3) {
      override fun createAllTables(db: SupportSQLiteDatabase) {
        // topic_id is the only primary key, subscribed is NOT NULL and pendingSubscribed is
        // nullable, matching the checks in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Topic` (`topic_id` TEXT NOT NULL, `name` TEXT, `display_name` TEXT, `description` TEXT, `subscribed` INTEGER NOT NULL, `pendingSubscribed` INTEGER, PRIMARY KEY(`topic_id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the same identity string that is passed as the first hash to RoomOpenHelper
        // below, and INSERT OR REPLACE keeps a single row with this id.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6c9ed2bcac6daeeba874223f45bf009')")
      }

      override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `Topic`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (callback in _callbacks) {
            callback.onDestructiveMigration(db)
          }
        }
      }

      override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (callback in _callbacks) {
            callback.onCreate(db)
          }
        }
      }

      override fun onOpen(db: SupportSQLiteDatabase) {
        // mDatabase is set before the invalidation tracker is initialized on this connection, and
        // both happen before the registered onOpen callbacks run.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (callback in _callbacks) {
            callback.onOpen(db)
          }
        }
      }

      override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Removes any full-text sync triggers before a migration runs, and onPostMigrate adds
        // nothing back.
        dropFtsSyncTriggers(db)
      }

      override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Each Column gives name, SQL type, NOT NULL flag and primary-key position, so topic_id
        // has position 1 and every other column has 0.
        val _columnsTopic: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(6)
        _columnsTopic.put("topic_id", TableInfo.Column("topic_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopic.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopic.put("display_name", TableInfo.Column("display_name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopic.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopic.put("subscribed", TableInfo.Column("subscribed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopic.put("pendingSubscribed", TableInfo.Column("pendingSubscribed", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTopic: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesTopic: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoTopic: TableInfo = TableInfo("Topic", _columnsTopic, _foreignKeysTopic,
            _indicesTopic)
        // Reads the actual table from the open file, and any difference in columns, foreign keys
        // or indices fails validation with both descriptions in the message.
        val _existingTopic: TableInfo = TableInfo.read(db, "Topic")
        if (!_infoTopic.equals(_existingTopic)) {
          return RoomOpenHelper.ValidationResult(false, """
              |Topic(com.quavaren.push.model.Topic).
              | Expected:
              |""".trimMargin() + _infoTopic + """
              | Found:
              |""".trimMargin() + _existingTopic)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "a6c9ed2bcac6daeeba874223f45bf009", "681650194d10c10743123b8a9da35bfa")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    // With no shadow tables or views, only writes to Topic notify observers such as the LiveData
    // from TopicDao.getAll.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Topic")
  }

  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> = listOf(PushDatabase_AutoMigration_1_2_Impl())

  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    _typeConvertersMap.put(TopicDao::class.java, TopicDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out
        AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun topicDao(): TopicDao {
    // Double-checked locking lets later calls return without locking, while the second check
    // inside the lock stops two threads that both saw null from creating two instances.
    if (_topicDao != null) {
      return _topicDao!!
    } else {
      synchronized(this) {
        if(_topicDao == null) {
          _topicDao = TopicDao_Impl(this)
        }
        return _topicDao!!
      }
    }
  }
}
