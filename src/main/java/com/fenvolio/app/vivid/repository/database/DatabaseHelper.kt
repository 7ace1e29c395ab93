/*
 * Builds the Room database "vivid-db" and stores it in a companion property that all callers
 * share. Reading db before init throws IllegalStateException.
 */
package com.fenvolio.app.vivid.repository.database

import android.arch.persistence.room.Room
import android.content.Context

import com.fenvolio.app.vivid.repository.database.dao.AppDatabase

import kotlin.properties.Delegates

class DatabaseHelper {

    companion object {
        var db by Delegates.notNull<AppDatabase>()
    }

    fun init(context: Context) {
        db = Room.databaseBuilder(context, AppDatabase::class.java, "vivid-db").build()
    }

}
