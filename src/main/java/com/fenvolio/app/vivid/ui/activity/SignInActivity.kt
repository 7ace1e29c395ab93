/*
 * Drives a sign-in screen that accepts username and password, Facebook login or Google sign-in,
 * and passes each to one AuthViewModel held in the companion object. The view model's status
 * LiveData is observed to switch between the progress bar, an error message and opening
 * MainActivity. Facebook and Google results come back through onActivityResult, so the Facebook
 * CallbackManager must be fed there for the callback registered in onCreate to fire. finish clears
 * the shared status and removes this activity's observers, because the model outlives each
 * activity instance.
 */
package com.fenvolio.app.vivid.ui.activity

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.viewmodel.AuthViewModel
import kotlinx.android.synthetic.main.activity_sign_in.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class SignInActivity : AppCompatActivity(), TextView.OnEditorActionListener {

    companion object {
        /**
         * Held in the companion object, so every SignInActivity instance shares this model and the
         * status it holds, including instances recreated after rotation.
         */
        private val model = AuthViewModel()
    }

    /**
     * Request code for the Google sign-in intent, which onActivityResult matches to tell that
     * result apart from others.
     */
    private val GOOGLE_SIGN_IN = 1
    /**
     * Receives activity results in onActivityResult and passes Facebook's results on to the
     * callback registered below.
     */
    private val facebookCallback = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        LoginManager.getInstance().registerCallback(facebookCallback,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        model.authWithFacebook(loginResult.accessToken.userId)
                    }

                    override fun onCancel() {}

                    override fun onError(e: FacebookException) {
                        // Only this exact message text counts as offline; any other failure is
                        // logged and shown as a server error.
                        if (e.message.equals("net::ERR_INTERNET_DISCONNECTED")){
                            error(R.string.error_no_internet_connection)
                        } else {
                            e.printStackTrace()
                            error(R.string.error_server)
                        }
                    }
                }
        )

        // Asks for the email scope so that account.email can be filled when it is passed to
        // authWithGoogle.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        val googleApiClient = GoogleSignIn.getClient(this, gso)

        btSignInFacebook.onClick {
            val loginManager = LoginManager.getInstance()
            // Uses the installed Facebook app when present and falls back to a web login dialog
            // otherwise.
            loginManager.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
            loginManager.logInWithReadPermissions(this@SignInActivity, listOf("email"))
        }


        btAuthSignIn.onClick { signIn() }
        btAuthOpenSignUp.onClick {
            val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
            startActivity(intent)
        }
        btSignInGoogle.onClick {
            val signInIntent = googleApiClient.signInIntent
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
        }

        // WAITING hides the button and shows the spinner; each failure status goes through
        // error(), which reverses that; SUCESS resets the shared status before leaving, so the
        // model no longer holds SUCESS once this screen is gone.
        model.status.observe(this, Observer { status ->
            if(status != null){
                when(status){
                    NetworkStatusData.WAITING -> {
                        btAuthSignIn.visibility = View.INVISIBLE
                        tvAuthErrorInfo.visibility = View.INVISIBLE
                        pbWaitingSignIn.visibility = View.VISIBLE
                    }
                    NetworkStatusData.WRONG_DATA -> {
                        error(R.string.error_auth_data_incorrect)
                    }
                    NetworkStatusData.SERVER_ERROR -> {
                        error(R.string.error_server)
                    }
                    NetworkStatusData.NOT_NETWORK -> {
                        error(R.string.error_no_internet_connection)
                    }
                    NetworkStatusData.SUCESS -> {
                        model.resetStatus()
                        tvAuthErrorInfo.visibility = View.INVISIBLE
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        })
        etAuthPassword.setOnEditorActionListener(this)
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Go action on the password field submits; returning false for other actions
        // leaves them to default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Toggles the soft keyboard, which is open while typing, so it closes before the
            // request starts.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            signIn()
            return true
        }
        return false
    }


    /**
     * Routes Back through the finish override below, so the shared status is reset as well.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Needed because the static model outlives this activity: without the reset, a stale status
     * would reach the next observer.
     */
    override fun finish() {
        super.finish()
        model.resetStatus()
        model.removeObservers(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded whatever the request code is; the Facebook callback manager is what triggers
        // onSuccess or onError.
        facebookCallback.onActivityResult(requestCode, resultCode, data)
        if(requestCode == GOOGLE_SIGN_IN){
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account = task.getResult(ApiException::class.java)
                // A missing account id counts as empty, and then nothing is sent; a missing email
                // is sent as an empty string.
                val resultId = account.id ?: ""
                if (resultId != ""){
                    model.authWithGoogle(account.email ?: "", resultId)
                }
            } catch (e: ApiException) {
                // A network error is shown and a cancellation is ignored; any other code is only
                // logged, so the screen stays as it was.
                when(e.statusCode){
                    CommonStatusCodes.NETWORK_ERROR -> {
                        error(R.string.error_no_internet_connection)
                    }
                    // The user closed the Google dialog; nothing to report
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
                    }
                    else -> {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Restores the idle layout (spinner hidden, button shown) and shows the message; used for both
     * local validation and network failures.
     */
    private fun error(resId: Int){
        val text = getString(resId)
        pbWaitingSignIn.visibility = View.INVISIBLE
        btAuthSignIn.visibility = View.VISIBLE
        tvAuthErrorInfo.visibility = View.VISIBLE
        tvAuthErrorInfo.text = text
    }

    private fun signIn(){
        // Checks only for emptiness, so whitespace passes: a username of " " with any password is
        // sent to the model.
        if(etAuthUsername.text.isNotEmpty() && etAuthPassword.text.isNotEmpty()){
            model.signIn(etAuthUsername.text.toString(), etAuthPassword.text.toString(), this)
        } else {
            error(R.string.error_empty_field)
        }
    }
}
