/*
 * Wraps a TextToSpeech engine that is its own init listener, speaks strings in US English and is
 * shut down by stop.
 */
package com.fenvolio.app.vivid.util

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

class MyTextToSpeechUtil(context: Context) : TextToSpeech.OnInitListener {
    private val tts: TextToSpeech

    init {
        tts = TextToSpeech(context, this)
    }

    /**
     * The engine calls this asynchronously after construction; failures are only logged.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts.setLanguage(Locale.US)

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported")
            }
        } else {
            Log.e("TTS", "Initilization Failed!")
        }
    }

    fun textToSpeech(text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH drops anything still queued; from Lollipop on, the utterance id is this
            // object's hash code.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, this.hashCode().toString())
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    }

    fun stop() {
        // After shutdown this instance cannot speak again, so a new one is needed.
        tts.stop()
        tts.shutdown()
    }
}
