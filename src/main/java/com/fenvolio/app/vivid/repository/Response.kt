/*
 * Payload inside Body.response, with nullable fields for account data, videos, categories, phrases
 * and transcripts; fields absent from the reply stay null.
 */
package com.fenvolio.app.vivid.repository

import com.google.gson.annotations.SerializedName
import com.fenvolio.app.vivid.data.Category
import com.fenvolio.app.vivid.data.Video

class Response {
    var email: String? = null

    var token: String? = null

    var videoClips: List<Video>? = null

    var youtube: String? = null

    var categories: List<Category>? = null

    /**
     * Read from the JSON key "alias", not the property name.
     */
    @SerializedName("alias")
    var languageAlias: String? = null

    var phrases: List<Phrase>? = null

    var id: Int? = null

    var transcripts: List<Transcript>? = null
}
