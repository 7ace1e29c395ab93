/*
 * Logs in with email and password and saves the returned token, then fetches the user's language,
 * stores it and applies it to the given context before posting SUCESS.
 */
package com.fenvolio.app.vivid.viewmodel

import android.content.Context
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.WrongAnswerServerException
import com.fenvolio.app.vivid.repository.WrongAuthDataServerException
import com.fenvolio.app.vivid.util.LanguageUtil

internal class SignInRunnable(private val email: String, private val password: String, private val context: Context) : Runnable {
    override fun run() {
        try {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WAITING)
            val token = AuthViewModel.api.Security().login(email, password)
            // The token is saved before the settings request, so if that request throws, the token
            // stays stored while an error status is posted.
            Preferences.prefObject.Auth().token = token
            val lang = AuthViewModel.api.User().getSettings().languageAlias
            Preferences.prefObject.Language().language = lang
            // The locale is switched on this background thread, before observers hear of success.
            LanguageUtil.setAppLanguage(lang, context)
            // Observers receive SUCESS only after both the token and the language are set.
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.SUCESS)
        } catch (e: WrongAnswerServerException) {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.SERVER_ERROR)
        } catch (e: WrongAuthDataServerException) {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WRONG_DATA)
        } catch (e: NotNetworkServerException) {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.NOT_NETWORK)
        }
    }
}
