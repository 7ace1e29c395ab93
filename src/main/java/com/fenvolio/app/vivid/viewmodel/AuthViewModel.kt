/*
 * Starts each sign-up or sign-in flow on a new thread and exposes the result through one LiveData
 * of NetworkStatusData that the runnables post to.
 */
package com.fenvolio.app.vivid.viewmodel

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.ServerApi

class AuthViewModel : ViewModel() {
    /**
     * Every instance returns the same companion-held LiveData, so all observers see one shared
     * status.
     */
    val status get() = authStatusLiveData

    fun resetStatus() {
        // postValue is asynchronous; if another post comes before the main thread runs, only the
        // latest value is delivered.
        authStatusLiveData.postValue(NetworkStatusData.EMPTY)
    }

    fun signUp(email: String, password: String, confirmPassword: String, languageAlias: String) {
        Thread(SignUpRunnable(password, confirmPassword, email, languageAlias)).start()
    }

    fun signIn(email: String, password: String, context: Context) {
        Thread(SignInRunnable(email, password, context)).start()
    }

    fun authWithGoogle(email: String, idToken: String) {
        Thread(AuthWithGoogleRunnable(email, idToken)).start()
    }

    fun authWithFacebook(idToken: String) {
        Thread(AuthWithFacebookRunnable(idToken)).start()
    }

    fun removeObservers(lifecycleOwner: LifecycleOwner) {
        authStatusLiveData.removeObservers(lifecycleOwner)
    }

    companion object {
        internal val api = ServerApi.apiObject
        /**
         * Starts as EMPTY and lives as long as the class, not as long as one ViewModel instance.
         */
        internal val authStatusLiveData = MutableLiveData<NetworkStatusData>()

        init {
            authStatusLiveData.postValue(NetworkStatusData.EMPTY)
        }
    }
}
