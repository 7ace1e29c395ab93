/*
 * Exchanges a Google email and id token for the app's token and saves it in preferences, posting
 * WAITING and then SUCESS or an error status to the shared auth LiveData.
 */
package com.fenvolio.app.vivid.viewmodel

import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.WrongAnswerServerException
import com.fenvolio.app.vivid.repository.WrongAuthDataServerException

internal class AuthWithGoogleRunnable(private val email: String, private val idToken: String) : Runnable {
    override fun run() {
        try {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WAITING)
            // Both email and idToken go to the server call, and its result is the token saved
            // next.
            val token = AuthViewModel.api.Security().authWithGoogle(email, idToken)
            Preferences.prefObject.Auth().token = token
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
