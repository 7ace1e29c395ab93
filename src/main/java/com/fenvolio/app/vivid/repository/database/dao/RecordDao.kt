/*
 * Room access to recordlist rows: reads every record for one video and writes single records.
 */
package com.fenvolio.app.vivid.repository.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.fenvolio.app.vivid.data.Record

@Dao
interface RecordDao {

    /**
     * :videoId binds the parameter of the same name.
     */
    @Query("SELECT * FROM recordlist WHERE videoId = :videoId")
    fun get(videoId: Int): List<Record>

    /**
     * REPLACE makes an insert with an existing primary key overwrite that row. The returned Long
     * is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: Record): Long

}
