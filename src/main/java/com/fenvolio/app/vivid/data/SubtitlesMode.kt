/*
 * Lists three subtitle display modes and maps a stored ordinal back to one of them.
 */
package com.fenvolio.app.vivid.data

enum class SubtitlesMode {
    ALL_SUBTITLES, ONLY_ENGLISH_SUBTITLES, HIDE_SUBTITLES;
    /**
     * Any ordinal other than 1 or 2, such as 0, -1 or 7, yields ALL_SUBTITLES.
     */
    fun getMode(ordinal: Int): SubtitlesMode {
        return if (ordinal == ONLY_ENGLISH_SUBTITLES.ordinal) {
            ONLY_ENGLISH_SUBTITLES
        } else if (ordinal == HIDE_SUBTITLES.ordinal) {
            HIDE_SUBTITLES
        } else {
            ALL_SUBTITLES
        }
    }
}
