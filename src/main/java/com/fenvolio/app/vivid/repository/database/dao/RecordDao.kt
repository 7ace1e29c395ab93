package com.fenvolio.app.vivid.repository.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.fenvolio.app.vivid.data.Record

@Dao
interface RecordDao {

    /**
     * :arg0 binds the first parameter, videoId.
     */
    @Query("SELECT * FROM recordlist WHERE videoId = :arg0")
    fun get(videoId: Int): List<Record>

    /**
     * A row with the same primary key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: Record): Long

}
