/*
 * Room database holding only the Topic table, which is reached through topicDao.
 */
package com.quavaren.push.repository

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import com.quavaren.push.model.Topic

/**
 * Schema version 3; the only automatic migration listed is from 1 to 2.
 */
@Database(entities = [Topic::class], version = 3, autoMigrations = [AutoMigration(from = 1, to = 2)])
abstract class PushDatabase : RoomDatabase() {

    abstract fun topicDao(): TopicDao

    override fun clearAllTables() {
        // Clears the one table with a direct DELETE, so its rows are removed while the table
        // itself remains.
        openHelper.writableDatabase.execSQL("DELETE FROM `Topic`")
    }

}
