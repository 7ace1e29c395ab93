/*
 * Server-side phrase with an id and per-language transcripts, turned by getPhrase into the app's
 * data Phrase with English and other-language text.
 */
package com.fenvolio.app.vivid.repository

class Phrase {

    var id: Int? = null

    var transcripts: List<TranscriptPhrase>? = null

    /**
     * A null id becomes 0 and null or missing transcripts give empty texts.
     */
    fun getPhrase(): com.fenvolio.app.vivid.data.Phrase {
        this.transcripts?.let { t ->
            val eng = t.firstOrNull { it.language == "english" }?.text ?: ""
            // Needs at least two transcripts. A single non-English transcript leaves the second
            // text empty, and the English text stays empty too.
            val second = if (t.size > 1) t.firstOrNull { it.language != "english" }?.text ?: "" else ""
            return com.fenvolio.app.vivid.data.Phrase(id
                    ?: 0, eng, second)
        }

        return com.fenvolio.app.vivid.data.Phrase(id ?: 0, "", "")
    }
}
