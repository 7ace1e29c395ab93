/*
 * Sign-up screen that registers a user by email and password, or through Facebook or Google
 * sign-in, with every path ending in a call on AuthViewModel. The model's status LiveData drives
 * the UI: WAITING shows the progress bar, SUCESS closes the screen, and each failure status goes
 * through error(). Facebook and Google results both come back through onActivityResult, which
 * forwards to the Facebook callback manager and checks the Google request code. The language
 * spinner saves its choice to Preferences and applies the locale, and submit() reads that saved
 * language back.
 */
package com.fenvolio.app.vivid.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.arch.lifecycle.Observer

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
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.util.LanguageUtil
import com.fenvolio.app.vivid.viewmodel.AuthViewModel

import java.util.Locale

import kotlinx.android.synthetic.main.activity_sign_up.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class SignUpActivity : AppCompatActivity(), TextView.OnEditorActionListener {

    private val model = AuthViewModel()
    private val facebookCallback: CallbackManager = CallbackManager.Factory.create()

    /**
     * Request code that onActivityResult compares against to pick out the Google sign-in result
     * from other activity results.
     */
    private val GOOGLE_SIGN_IN = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        LoginManager.getInstance().registerCallback(facebookCallback, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val userId = loginResult.accessToken.userId
                model.authWithFacebook(userId)
            }

            override fun onCancel() {}

            override fun onError(e: FacebookException) {
                // A Facebook error whose message is the disconnected-network text shows the
                // no-internet message; any other error is logged and shown as a generic server
                // error.
                when (e.message) {
                    "net::ERR_INTERNET_DISCONNECTED" -> error(R.string.error_no_internet_connection)
                    else -> {
                        e.printStackTrace()
                        error(R.string.error_server)
                    }
                }
            }
        })

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // Built once here and captured by the Google button's click handler below.
        val googleApiClient = GoogleSignIn.getClient(this, gso)

        btSignUpSubmit.onClick {
            submit()
        }

        btSignUpFacebook.onClick {
            val loginManager = LoginManager.getInstance()
            loginManager.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
            loginManager.logInWithReadPermissions(this@SignUpActivity, listOf("email"))
        }

        btSignUpGoogle.onClick {
            val signInIntent = googleApiClient.signInIntent
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
        }

        // Null status values are ignored; every failure status is shown through error(), which
        // also hides the progress bar and brings the submit button back so the user can retry.
        model.status.observe(this, Observer {
            if (it == null)
                return@Observer
            when(it){
                NetworkStatusData.WAITING -> {
                    btSignUpSubmit.visibility = View.INVISIBLE
                    tvSignUpErrorInfo.visibility = View.INVISIBLE
                    pbWaitingSignUp.visibility = View.VISIBLE
                }
                NetworkStatusData.SUCESS -> {
                    tvSignUpErrorInfo.visibility = View.INVISIBLE
                    // finish() closes the screen once the model reports success, whichever sign-up
                    // path produced it.
                    finish() }
                NetworkStatusData.NOT_NETWORK -> error(R.string.error_no_internet_connection)
                NetworkStatusData.USER_ALREADY_EXISTS -> error(R.string.error_login_already_exists)
                NetworkStatusData.PASSWORDS_NOT_EQUALS -> error(R.string.error_passwords_not_equals)
                NetworkStatusData.SERVER_ERROR -> error(R.string.error_server)
            }
        })

        etConfirmPassword.setOnEditorActionListener(this)

        // spinner with languages
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, LanguageUtil.namesArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSelectLanguage.adapter = adapter

        spSelectLanguage.setSelection(LanguageUtil.getPosition(Preferences.prefObject.Language().language))
        spSelectLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The alias is taken at the same position as the name shown in the spinner, so
                // namesArray and aliasesArray must stay in the same order; it is saved and also
                // made the default locale and resource configuration.
                val newLang = LanguageUtil.aliasesArray[position]
                Preferences.prefObject.Language().language = newLang
                val locale = Locale(newLang)
                val resources = baseContext.resources
                Locale.setDefault(locale)
                val config = resources.configuration
                config.locale = locale
                resources.updateConfiguration(config, resources.displayMetrics)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Only the GO action from the confirm-password field is handled: the keyboard is toggled
        // and the form is submitted; returning false for other actions leaves them to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            submit()
            handled = true
        }
        return handled
    }

    override fun onDestroy() {
        super.onDestroy()
        model.removeObservers(this)
        model.resetStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to the Facebook callback manager, which dispatches to the callback
        // registered in onCreate; only the Google request code is handled below.
        facebookCallback.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_SIGN_IN)
            try {
                // getResult throws ApiException when sign-in failed; a null or empty account id
                // skips authentication entirely, and a null email is sent as an empty string.
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                val resultId = account.id ?: ""
                if (resultId != "")
                    model.authWithGoogle(account.email ?: "", resultId)
            } catch (e: ApiException) {
                // A network error shows the no-internet message, a cancelled sign-in returns
                // silently, and any other code is only logged without changing the UI.
                when (e.statusCode) {
                    CommonStatusCodes.NETWORK_ERROR -> error(R.string.error_no_internet_connection)
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> return
                    else -> {
                        e.printStackTrace()
                    }
                }
            }
    }

    /**
     * Shows the given string in the error field and restores the submit button in place of the
     * progress bar.
     */
    private fun error(messageId: Int) {
        val text = getString(messageId)
        pbWaitingSignUp.visibility = View.INVISIBLE
        btSignUpSubmit.visibility = View.VISIBLE
        tvSignUpErrorInfo.visibility = View.VISIBLE
        tvSignUpErrorInfo.text = text
    }

    private fun submit() {
        // All three fields must be non-empty; whether the passwords match is not checked here,
        // because the model reports that as PASSWORDS_NOT_EQUALS.
        if (etEmail.text.isNotEmpty() && etPassword.text.isNotEmpty() && etConfirmPassword.text.isNotEmpty()) {
            val email = etEmail.text.toString()
            val password = etPassword.text.toString()
            val confirmPassword = etConfirmPassword.text.toString()
            // The language sent is the one the spinner last saved to Preferences.
            val language = Preferences.prefObject.Language().language
            model.signUp(email, password, confirmPassword, language)
        } else
            error(R.string.error_empty_field)
    }
}
