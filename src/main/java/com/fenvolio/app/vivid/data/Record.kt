package com.fenvolio.app.vivid.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

/**
 * The unique index allows at most one row per videoId and phraseNum pair.
 */
@Entity(tableName = "recordlist", indices = [(Index(value = ["videoId", "phraseNum"], unique = true))])
class Record(var videoId: Int, var phraseNum: Int) {
    @ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    var id:Long = 0
}
