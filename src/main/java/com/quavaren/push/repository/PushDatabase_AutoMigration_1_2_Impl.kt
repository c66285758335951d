/*
 * Moves a Room database from schema version 1 to 2 by adding a nullable pendingSubscribed integer
 * column to Topic, so existing rows read null.
 */
package com.quavaren.push.repository

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Version 2 added the pending subscription state to Topic.
internal class PushDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {

  override fun migrate(db: SupportSQLiteDatabase) {
    db.execSQL("ALTER TABLE `Topic` ADD COLUMN `pendingSubscribed` INTEGER DEFAULT NULL")
  }
}
