/*
 * Holds one transcript's phrases, id and time bounds, and turns them into a TimeStamp through a
 * checking property.
 */
package com.fenvolio.app.vivid.repository

import com.fenvolio.app.vivid.data.TimeStamp

class Transcript {

    var transcripts: List<TranscriptPhrase>? = null

    var id: Int? = null

    var beginTime: Int = 0

    var endTime: Int = 0

    /**
     * Throws WrongAnswerServerException when transcripts or id is null, and first throws if no
     * phrase is english. For example, english "Hi" plus one other phrase "Hola" gives the texts
     * "Hi" and "Hola".
     */
    val timeStamp: TimeStamp
        @Throws(Throwable::class)
        get() {
            val t = transcripts ?: throw WrongAnswerServerException("Invalid transcript data")
            if (id == null) throw WrongAnswerServerException("Invalid transcript data")
            val en = t.first { it.language == "english" }.text ?: ""
            // With a single phrase the second text is empty.
            val es = if (t.size > 1) transcripts?.first { it.language != "english" }?.text ?: "" else ""
            return TimeStamp(id!!, beginTime, endTime, en, es)
        }

}
