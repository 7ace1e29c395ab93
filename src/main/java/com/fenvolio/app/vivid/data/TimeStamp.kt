/*
 * Timed subtitle line whose getPhrase copies id and both texts into a new Phrase.
 */
package com.fenvolio.app.vivid.data

class TimeStamp(val id: Int, val startTime: Int, val endTime: Int, val englishText : String, val translateText : String) {
    fun getPhrase() = Phrase(id, englishText, translateText)
}
