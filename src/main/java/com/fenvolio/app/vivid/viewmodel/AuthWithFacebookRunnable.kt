/*
 * Exchanges a Facebook id token for the app's token on a background thread, stores it in
 * preferences, and reports progress and outcome as NetworkStatusData.
 */
package com.fenvolio.app.vivid.viewmodel

import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.WrongAnswerServerException
import com.fenvolio.app.vivid.repository.WrongAuthDataServerException

internal class AuthWithFacebookRunnable(private val idToken: String) : Runnable {
    override fun run() {
        try {
            // WAITING is posted before the blocking call so that observers can show progress.
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WAITING)
            val token = AuthViewModel.api.Security().authWithFacebook(idToken)
            Preferences.prefObject.Auth().token = token
            // SUCESS is posted only after the token is saved.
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
