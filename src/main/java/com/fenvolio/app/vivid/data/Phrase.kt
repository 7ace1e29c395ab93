/*
 * Room phraselist row of English and translated text, where Room generates _id and the ignored id
 * is not stored.
 */
package com.fenvolio.app.vivid.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "phraselist")
class Phrase (@Ignore var id: Int, var englishText: String = "", var translateText: String = ""){
    @PrimaryKey(autoGenerate = true)
    var _id: Long = 0
}
