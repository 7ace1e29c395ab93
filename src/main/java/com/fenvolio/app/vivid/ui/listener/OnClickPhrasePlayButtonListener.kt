/*
 * Callback that passes the text of a phrase whose play button was clicked.
 */
package com.fenvolio.app.vivid.ui.listener

interface OnClickPhrasePlayButtonListener {
    fun onClick(text: String)
}
