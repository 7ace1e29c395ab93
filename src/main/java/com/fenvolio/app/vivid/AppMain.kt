/*
 * Sets up Timber logging and the preferences store when the process starts, then picks the app
 * language and, if it differs from the device's, swaps the default locale and base resources to it
 * before any screen uses them.
 */
package com.fenvolio.app.vivid

import android.app.Application
import android.content.res.Configuration
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.util.LanguageUtil
import java.util.Locale
import timber.log.Timber

class AppMain : Application(){
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())

        // Preferences must be initialised before Language() is read on the next line.
        Preferences.prefObject.init(applicationContext)
        val prefLanguage = Preferences.prefObject.Language()
        val deviceLanguage = resources.configuration.locale.language
        if (prefLanguage.isEmpty()) {
            // Use the device language when supported, otherwise fall back to Vietnamese
            if (deviceLanguage in LanguageUtil.aliasesArray) {
                prefLanguage.language = deviceLanguage
            } else {
                prefLanguage.language = "vi"
            }
        }
        // For example, a stored "en" on a "vi" device forces the locale switch, while equal codes
        // leave resources as they are.
        if(prefLanguage.language != deviceLanguage) {
            val locale = Locale(prefLanguage.language)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(config, null)
        }
    }
}
