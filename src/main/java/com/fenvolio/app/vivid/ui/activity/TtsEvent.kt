/*
 * Immutable event whose only payload is a single text string.
 */
package com.fenvolio.app.vivid.ui.activity

class TtsEvent(val text: String)
