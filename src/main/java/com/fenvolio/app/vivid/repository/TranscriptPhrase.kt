/*
 * Pairs a phrase's text with its language tag, both nullable.
 */
package com.fenvolio.app.vivid.repository

class TranscriptPhrase {

    var language: String? = null

    var text: String? = null

}
