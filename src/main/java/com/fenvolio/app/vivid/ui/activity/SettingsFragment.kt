/*
 * Runs a settings screen built from a preferences XML, where the notify time, language and email
 * are each shown as a preference summary. onCreate fills those summaries from stored values and
 * hooks clicks, so time and language open dialogs, while email edits arrive through the
 * shared-preference listener, which is registered only between onResume and onPause. Email and
 * language changes are sent to the server on a background thread and stored locally only once the
 * server accepts them. A network failure offers a Retry snackbar that repeats the same call.
 */
package com.fenvolio.app.vivid.ui.activity

import android.app.TimePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.support.design.widget.Snackbar
import android.widget.TimePicker

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.NotifyDate
import com.fenvolio.app.vivid.notify.NotifyUtil
import com.fenvolio.app.vivid.repository.InvalidEmailServerException
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.util.LanguageUtil

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.properties.Delegates

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.selector
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class SettingsFragment : PreferenceFragment(), Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Twelve-hour pattern with an AM/PM marker, so 14:05 is shown as 02:05 PM.
     */
    private var timeFormat12 = SimpleDateFormat("hh:mm aa")
    /**
     * notNull throws IllegalStateException if read before onCreate assigns it.
     */
    private var prefNotifyTime: Preference by Delegates.notNull()
    private var prefLanguage: Preference by Delegates.notNull()
    private var prefEmail: Preference by Delegates.notNull()

    private fun setTimeInUI(unixTime: Long) {
        prefNotifyTime.summary = timeFormat12.format(Date(unixTime))
    }

    private fun setLangInUI(langAlias: String) {
        prefLanguage.summary = LanguageUtil.getName(langAlias)
    }

    /**
     * The email summary also serves as the last accepted email, which onSharedPreferenceChanged
     * compares against and setEmail writes back on failure.
     */
    internal fun setEmailInUI(email: String) {
        prefEmail.summary = email
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        // Keys must match the preferences XML, because a missing key gives null and the cast to
        // non-null Preference then throws.
        prefNotifyTime = findPreference("notify_time") as Preference
        prefLanguage = findPreference("user_language") as Preference
        prefEmail = findPreference("user_email") as Preference

        // init
        val prefs = Preferences.prefObject

        setTimeInUI(prefs.Notify().time)
        val lang = prefs.Language().language
        setLangInUI(lang)
        val savedEmail = prefs.Email().email
        setEmailInUI(savedEmail)

        // Email gets no click listener, because its edits reach this class through
        // onSharedPreferenceChanged instead.
        prefNotifyTime.onPreferenceClickListener = this
        prefLanguage.onPreferenceClickListener = this
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val key = preference.key
        when {
            key.equals("notify_time", true) -> {
                showTimePicker()
            }
            key.equals("user_language", true) -> {
                showSelectLanguage()
            }
        }
        // Returning false leaves the click unconsumed, so default preference handling still runs.
        return false
    }

    /**
     * Only the user_email key is acted on, and other keys fall through the when.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "user_email" -> {
                val email = sharedPreferences.getString(key, "")
                // A failed request writes the shown email back; that is not a new one to send.
                if (email != prefEmail.summary.toString()) setEmail(email)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so changes made while the fragment is not
        // resumed are never sent.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    internal fun setEmail(email: String) {
        // Disabled so no second edit starts while a request is running; every path but the
        // no-network one, whose Retry sends again, re-enables it.
        prefEmail.isEnabled = false
        doAsync {
            try {
                // The blocking network call runs inside doAsync, and the local store below happens
                // only if it returns without throwing.
                ServerApi.apiObject.User().setEmail(email)
                Preferences.prefObject.Email().email = email
                uiThread {
                    setEmailInUI(email)
                    prefEmail.isEnabled = true
                }
            } catch (e: InvalidEmailServerException) {
                // the rejected email is not kept: the shown one is stored again
                Preferences.prefObject.Email().email = prefEmail.summary.toString()
                uiThread {
                    prefEmail.isEnabled = true
                    activity.toast(getString(R.string.error_invalid_email))
                }
            } catch (e: NotNetworkServerException) {
                // keep the previously shown email stored until the server accepts the new one
                Preferences.prefObject.Email().email = prefEmail.summary.toString()
                uiThread {
                    // The preference stays disabled while the snackbar is up, and Retry calls
                    // setEmail again with the same email.
                    Snackbar
                            .make(view, getText(R.string.error_no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry") {
                                setEmail(email)
                            }.show()
                }
            } catch (e: Exception) {
                // Other failures re-enable the preference and show a generic error.
                uiThread {
                    prefEmail.isEnabled = true
                    activity.toast(getText(R.string.error_unknown))
                }
            }
        }
    }

    private fun showTimePicker() {
        val listener = TimePickerDialog.OnTimeSetListener { _: TimePicker?, hourOfDay: Int, minute: Int ->
            val calUnixTime = NotifyDate(hourOfDay, minute).timeInMillis
            // The time is stored first, so the summary and the notification scheduling both use
            // the same saved value.
            Preferences.prefObject.Notify().time = calUnixTime
            setTimeInUI(calUnixTime)
            NotifyUtil.start(activity.applicationContext, calUnixTime)
        }
        // The deprecated Date getters read the hour and minute in the local time zone, and false
        // selects a 12-hour picker to match timeFormat12.
        val hrWatchTime = Date(Preferences.prefObject.Notify().time)
        TimePickerDialog(activity, listener, hrWatchTime.hours, hrWatchTime.minutes, false).show()
    }

    internal fun saveLanguageAndRestartApp(newLang: String) {
        doAsync {
            try {
                // Server first, then local preference, then app locale, so a rejected or failed
                // request leaves the stored language unchanged.
                ServerApi.apiObject.User().setLanguage(newLang)
                Preferences.prefObject.Language().language = newLang
                LanguageUtil.setAppLanguage(newLang, activity.baseContext)
                // restart main activity
                val i = activity.packageManager
                        .getLaunchIntentForPackage(activity.packageName)
                // CLEAR_TOP clears the activities above an existing instance of the launch
                // activity, so it restarts under the new locale.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
            } catch (e: NotNetworkServerException) {
                uiThread {
                    Snackbar
                            .make(view, getText(R.string.error_no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry") {
                                // Retry repeats the whole sequence, including the server call,
                                // with the same language.
                                saveLanguageAndRestartApp(newLang)
                            }.show()
                }
            } catch (e: Exception) {
                uiThread {
                    activity.toast(getText(R.string.error_unknown))
                }
            }
        }
    }

    private fun showSelectLanguage() {
        val currentLang = Preferences.prefObject.Language().language
        val languages = LanguageUtil.namesArray.toList()
        // The selected index i indexes aliasesArray, so namesArray and aliasesArray must list
        // languages in the same order.
        activity.selector("", languages) { _, i ->
            val newLang = LanguageUtil.aliasesArray[i]
            // Picking the current language does nothing, and any other choice asks for
            // confirmation before the restart.
            if (currentLang != newLang) {
                activity.alert(getString(R.string.warning_switch_language), getString(R.string.warning)) {
                    positiveButton(android.R.string.yes) {
                        saveLanguageAndRestartApp(newLang)
                    }
                    negativeButton(android.R.string.no) {}
                }.show()
            }
        }
    }

}
