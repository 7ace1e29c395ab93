/*
 * Room access to Phrase rows: insert returns the new row id, get loads the whole phraselist table,
 * and delete removes the row with a matching primary key.
 */
package com.fenvolio.app.vivid.repository.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import com.fenvolio.app.vivid.data.Phrase

@Dao
interface PhraseDao {

    @Insert
    fun insert(phrase: Phrase): Long

    @Query("SELECT * FROM phraselist")
    fun get(): List<Phrase>

    @Delete
    fun delete(phrase: Phrase)

}
