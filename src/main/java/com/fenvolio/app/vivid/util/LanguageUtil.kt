/*
 * Maps language aliases to display names by shared array index, and switches the app's locale for
 * a context.
 */
package com.fenvolio.app.vivid.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

class LanguageUtil {
    companion object {
        val namesArray = arrayOf("English (without subtitles)", "Portugues", "Viet")
        val aliasesArray = arrayOf("en", "pt", "vi")
        var defaultLanguageAlias = "vi"
            private set

        /**
         * Returns -1 for an alias not in aliasesArray; the match is exact and case-sensitive.
         */
        fun getPosition(langAlias: String) = aliasesArray.indexOf(langAlias)

        /**
         * Example: "pt" gives index 1, so "Portugues"; an unknown alias gives -1 and the array
         * access throws.
         */
        fun getName(langAlias: String) = namesArray[getPosition(langAlias)]

        fun setAppLanguage(newLang: String, baseContext: Context) {
            val locale = Locale(newLang)
            val res: Resources = baseContext.resources
            Locale.setDefault(locale)
            val config: Configuration = res.configuration
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
