/*
 * Declares the Room schema at version 1, with Record as its only entity and RecordDao as its
 * access point.
 */
package com.fenvolio.app.vivid.repository.database.dao

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import com.fenvolio.app.vivid.data.Record

@Database(entities = [Record::class], version = 1)
abstract class AppDatabase: RoomDatabase() {
    abstract fun recordDao(): RecordDao
}
