/*
 * Keeps user settings in the app's default SharedPreferences, grouped into inner classes for auth,
 * language, notification time, email and player options. Every group reads and writes one static
 * SharedPreferences set by init, so init must run before any property is touched. Setters write
 * through apply, which updates memory at once and saves to disk asynchronously. logout clears some
 * keys by resetting several groups.
 */
package com.fenvolio.app.vivid.repository

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.fenvolio.app.vivid.data.NotifyDate
import com.fenvolio.app.vivid.data.SubtitlesMode
import kotlin.properties.Delegates

class Preferences {
    companion object {
        /**
         * Shared instance; the inner groups are created from it, for example prefObject.Auth().
         */
        val prefObject = Preferences()

        /**
         * The notNull delegate throws IllegalStateException on any read made before init assigns
         * it.
         */
        private var pref: SharedPreferences by Delegates.notNull()
    }

    fun init(context: Context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context)
    }

    inner class Auth {
        var username: String
            get() = pref.getString("auth_username", "")
            set(username) {
                val editor = pref.edit()
                editor.putString("auth_username", username)
                editor.apply()
            }

        var token: String
            get() = pref.getString("auth_token", "")
            set(token) {
                val editor = pref.edit()
                editor.putString("auth_token", token)
                editor.apply()
            }

        fun reset() {
            this.username = ""
            this.token = ""
        }

        /**
         * Stays true until lockIntroScreen stores false. Auth.reset and logout leave this key as
         * it is.
         */
        val isOpenIntroScreen: Boolean
            get() = pref.getBoolean("auth_open_intro", true)

        fun lockIntroScreen() {
            val editor = pref.edit()
            editor.putBoolean("auth_open_intro", false)
            editor.apply()
        }
    }

    inner class Language {
        var language: String
            get() = pref.getString("user_language", "")
            set(language) {
                val editor = pref.edit()
                editor.putString("user_language", language)
                editor.apply()
            }

        fun reset() {
            this.language = ""
        }

        fun isEmpty(): Boolean {
            return this.language == ""
        }
    }

    // time in millis; when unset it defaults to the next day
    inner class Notify {
        val mode: Boolean
            get() = pref.getBoolean("notify_mode", true)

        var time: Long
            get() {
                // A stored 0 means unset, either never written or cleared by reset.
                var timeInMillis = pref.getLong("notify_unix_time", 0)

                if (timeInMillis == 0L) {
                    // The getter computes the next-day time, saves it and returns it, so the first
                    // read after a reset also writes.
                    timeInMillis = NotifyDate(System.currentTimeMillis()).getNextDay()
                    time = timeInMillis
                }

                return timeInMillis
            }
            set(unixTime) {
                val editor = pref.edit()
                editor.putLong("notify_unix_time", unixTime)
                editor.apply()
            }

        fun reset() {
            // Storing 0 makes the next read of time work out and save a fresh next-day value.
            time = 0L
        }
    }

    inner class Email {
        var email: String
            get() = pref.getString("user_email", "")
            set(email) {
                val editor = pref.edit()
                editor.putString("user_email", email)
                editor.apply()
            }

        fun reset() {
            this.email = ""
        }
    }

    inner class Player {

        var subtitlesMode: SubtitlesMode
            get() {
                // The int stores the enum ordinal, so reordering SubtitlesMode would change what
                // saved values mean.
                val i = pref.getInt("player_subtitles_mode", 0)

                return when {
                    i == SubtitlesMode.ONLY_ENGLISH_SUBTITLES.ordinal -> SubtitlesMode.ONLY_ENGLISH_SUBTITLES
                    // Any stored int that matches neither ordinal, such as an out-of-range value,
                    // falls back to ALL_SUBTITLES.
                    i == SubtitlesMode.HIDE_SUBTITLES.ordinal -> SubtitlesMode.HIDE_SUBTITLES
                    else -> SubtitlesMode.ALL_SUBTITLES
                }
            }
            set(subtitlesMode) {
                val editor = pref.edit()
                editor.putInt("player_subtitles_mode", subtitlesMode.ordinal)
                editor.apply()
            }
    }

    /**
     * Clears email, language, notify time, username and token. The intro flag, notify mode and
     * subtitles mode are kept.
     */
    fun logout() {
        Email().reset()
        Language().reset()
        Notify().reset()
        Auth().reset()
    }
}
