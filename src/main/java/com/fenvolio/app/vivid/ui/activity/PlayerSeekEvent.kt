/*
 * Holds a seek position in milliseconds as an immutable value.
 */
package com.fenvolio.app.vivid.ui.activity

class PlayerSeekEvent(val millis: Int)
