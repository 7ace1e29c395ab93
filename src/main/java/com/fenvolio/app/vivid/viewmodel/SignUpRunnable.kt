/*
 * Registers a new account when both password entries match, saves the returned token and reports
 * each outcome through the shared auth LiveData.
 */
package com.fenvolio.app.vivid.viewmodel

import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.UserAlreadyExistsServerException
import com.fenvolio.app.vivid.repository.WrongAnswerServerException
import com.fenvolio.app.vivid.repository.WrongAuthDataServerException

internal class SignUpRunnable(private val password: String, private val confirmPassword: String, private val email: String, private val languageAlias: String) : Runnable {

    override fun run() {
        // Checked locally before any network work; a mismatch posts PASSWORDS_NOT_EQUALS without
        // WAITING, e.g. "abc1" against "abC1" fails because the comparison is exact and
        // case-sensitive.
        if (password != confirmPassword) {
            AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.PASSWORDS_NOT_EQUALS)
        } else {
            try {
                // Posted after the password check passes, just before the blocking register call.
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WAITING)
                // languageAlias is sent along with the account data at registration.
                val token = AuthViewModel.api.Security().register(email, password, languageAlias)
                Preferences.prefObject.Auth().token = token
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.SUCESS)
            } catch (e: WrongAnswerServerException) {
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.SERVER_ERROR)
            } catch (e: WrongAuthDataServerException) {
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.WRONG_DATA)
            } catch (e: NotNetworkServerException) {
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.NOT_NETWORK)
            } catch (e: UserAlreadyExistsServerException) {
                AuthViewModel.authStatusLiveData.postValue(NetworkStatusData.USER_ALREADY_EXISTS)
            }
        }
    }

}
