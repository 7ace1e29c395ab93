/*
 * Robolectric tests that walk the sign-up, sign-in, Google and Facebook sign-in, settings, logout
 * and feedback flows through real activities. AppDriver starts and follows the activities and runs
 * the main looper, and AppRule resets the backend before each test. Each test drives the UI with
 * typed text and clicks. It then checks what the screen shows, what Preferences stored, and what
 * BackendStub recorded in its users, tokens and feedback. Failures are produced by flipping the
 * backend's offline and malformed flags between clicks, so the order of flag changes and clicks
 * matters.
 */
package com.fenvolio.app.vivid

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.preference.PreferenceManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import backend.BackendStub
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.ui.activity.FeedbackActivity
import com.fenvolio.app.vivid.ui.activity.MainActivity
import com.fenvolio.app.vivid.ui.activity.SettingsActivity
import com.fenvolio.app.vivid.ui.activity.SignInActivity
import com.fenvolio.app.vivid.ui.activity.SignUpActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A getter, so every use reaches AppDriver's single lazily started backend.
     */
    private val backend get() = AppDriver.backend

    @get:Rule
    val app = AppRule()

    /**
     * With the intro locked and no token stored, the launched chain must settle on SignInActivity,
     * or the assertion fails the test here.
     */
    private fun signInScreen(): Activity {
        Preferences.prefObject.Auth().lockIntroScreen()
        return AppDriver.launch().also { assertTrue(it is SignInActivity) }
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = activity.findViewById<android.view.View>(id).performClick()

    /**
     * The message is set after background work posts back, so it is polled through waitFor, which
     * gives up after 5 seconds.
     */
    private fun errorShown(activity: Activity, id: Int, messageId: Int) {
        val info = activity.findViewById<TextView>(id)
        assertTrue(AppDriver.waitFor { info.text == activity.getString(messageId) })
    }

    /** A server that can't be reached, then one that answers nonsense, each shown as its error. */
    private fun networkErrorsShown(activity: Activity, buttonId: Int, infoId: Int) {
        // offline is cleared before malformed is set, so the second click fails only on the
        // reply's content.
        backend.offline = true
        click(activity, buttonId)
        errorShown(activity, infoId, R.string.error_no_internet_connection)

        backend.offline = false
        backend.malformed = true
        click(activity, buttonId)
        errorShown(activity, infoId, R.string.error_server)
    }

    @Test
    fun signUpWithLanguageStoresTokenAndOpensMain() {
        val signIn = signInScreen()
        click(signIn, R.id.btAuthOpenSignUp)
        // Builds the activity that sign-in started. The !! fails the test if nothing was started.
        val signUp = AppDriver.next(signIn)!!
        assertTrue(signUp is SignUpActivity)
        // Position 1 must map to pt. idle lets the selection listener store the language before it
        // is read.
        signUp.findViewById<Spinner>(R.id.spSelectLanguage).setSelection(1)
        AppDriver.idle()
        assertEquals("pt", Preferences.prefObject.Language().language)

        type(signUp, R.id.etEmail, "new@vivid.test")
        type(signUp, R.id.etPassword, "secret")
        type(signUp, R.id.etConfirmPassword, "secret")
        click(signUp, R.id.btSignUpSubmit)

        // Success closes both screens, and settle then follows sign-in's last started activity to
        // MainActivity.
        assertTrue(AppDriver.waitFor { signUp.isFinishing && signIn.isFinishing })
        assertTrue(AppDriver.settle(signIn) is MainActivity)
        val user = backend.users.first { it.email == "new@vivid.test" }
        assertEquals("pt", user.language)
        // The stored token must map to the same user object on the backend, tying the local
        // session to the new account.
        assertEquals(user, backend.tokens[Preferences.prefObject.Auth().token])
    }

    @Test
    fun signUpShowsEachError() {
        backend.users.add(BackendStub.User("taken@vivid.test", "pw", "en"))
        val signIn = signInScreen()
        click(signIn, R.id.btAuthOpenSignUp)
        val signUp = AppDriver.next(signIn)!!
        // With every field empty, the empty-field rule is reported first.
        click(signUp, R.id.btSignUpSubmit)
        errorShown(signUp, R.id.tvSignUpErrorInfo, R.string.error_empty_field)

        type(signUp, R.id.etEmail, "taken@vivid.test")
        type(signUp, R.id.etPassword, "one")
        type(signUp, R.id.etConfirmPassword, "two")
        // The email is taken and the passwords differ, yet the mismatch is what is shown. So that
        // rule is checked before the server answers.
        click(signUp, R.id.btSignUpSubmit)
        errorShown(signUp, R.id.tvSignUpErrorInfo, R.string.error_passwords_not_equals)

        type(signUp, R.id.etConfirmPassword, "one")
        click(signUp, R.id.btSignUpSubmit)
        // With matching passwords, the taken email reaches the server and comes back as already
        // existing.
        errorShown(signUp, R.id.tvSignUpErrorInfo, R.string.error_login_already_exists)

        // A fresh email keeps the duplicate check from masking the network errors.
        type(signUp, R.id.etEmail, "other@vivid.test")
        networkErrorsShown(signUp, R.id.btSignUpSubmit, R.id.tvSignUpErrorInfo)
        signUp.finish()
    }

    @Test
    fun signInWithKeyboardGoStoresServerLanguageAndOpensMain() {
        backend.users.add(BackendStub.User("vi@vivid.test", "pw", "vi"))
        val signIn = signInScreen()
        type(signIn, R.id.etAuthUsername, "vi@vivid.test")
        type(signIn, R.id.etAuthPassword, "pw")
        // IME_ACTION_GO on the password field must submit like the sign-in button.
        signIn.findViewById<EditText>(R.id.etAuthPassword).onEditorAction(EditorInfo.IME_ACTION_GO)

        assertTrue(AppDriver.waitFor { signIn.isFinishing })
        assertTrue(AppDriver.settle(signIn) is MainActivity)
        // The server's language replaces the stored one and is also applied to the activity's
        // configuration locale.
        assertEquals("vi", Preferences.prefObject.Language().language)
        assertEquals("vi", signIn.resources.configuration.locale.language)
        assertTrue(backend.tokens.containsKey(Preferences.prefObject.Auth().token))
    }

    @Test
    fun signInShowsEachError() {
        backend.users.add(BackendStub.User("known@vivid.test", "pw", "en"))
        val signIn = signInScreen()
        click(signIn, R.id.btAuthSignIn)
        errorShown(signIn, R.id.tvAuthErrorInfo, R.string.error_empty_field)

        type(signIn, R.id.etAuthUsername, "known@vivid.test")
        type(signIn, R.id.etAuthPassword, "wrong")
        click(signIn, R.id.btAuthSignIn)
        errorShown(signIn, R.id.tvAuthErrorInfo, R.string.error_auth_data_incorrect)

        type(signIn, R.id.etAuthPassword, "pw")
        networkErrorsShown(signIn, R.id.btAuthSignIn, R.id.tvAuthErrorInfo)
        signIn.finish()
    }

    @Test
    fun googleSignInResultReachesServerAndOpensMain() {
        val signIn = signInScreen()
        click(signIn, R.id.btSignInGoogle)
        // The Google button must start the sign-in hub for a result. That request's intent is
        // reused to deliver the reply.
        val request = shadowOf(signIn).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.component!!.className)

        // The account carries the id g-42, which is the value later expected as the backend user's
        // googleId.
        val account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"g@vivid.test\"," +
                "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[]}")
        // receiveResult hands the reply to the activity's result handling, as a finished sign-in
        // screen would.
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))

        assertTrue(AppDriver.waitFor { signIn.isFinishing })
        assertTrue(AppDriver.settle(signIn) is MainActivity)
        assertEquals("g-42", backend.tokens[Preferences.prefObject.Auth().token]!!.googleId)
    }

    @Test
    fun facebookSignInResultReachesServerAndOpensMain() {
        val signIn = signInScreen()
        click(signIn, R.id.btSignInFacebook)
        val request = shadowOf(signIn).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", request.intent.component!!.className)

        // The access token names user id fb-7 and the app's own Facebook app id.
        val token = AccessToken("fb-token", signIn.getString(R.string.facebook_app_id), "fb-7", listOf("email"),
                emptyList(), AccessTokenSource.WEB_VIEW, Date(4102444800000L), Date(), Date(4102444800000L))
        // LoginClient.Request and Result are not accessible from here, so reflection opens the
        // constructor and the createTokenResult factory. The built Result goes back as a
        // Parcelable extra.
        val requestType = Class.forName("com.facebook.login.LoginClient\$Request")
        val loginRequest = requestType.getDeclaredConstructor(LoginBehavior::class.java, Set::class.java,
                DefaultAudience::class.java, String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }
                .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest",
                        signIn.getString(R.string.facebook_app_id), "auth")
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", requestType, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, loginRequest, token) as android.os.Parcelable
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra("com.facebook.LoginFragment:Result", result))

        assertTrue(AppDriver.waitFor { signIn.isFinishing })
        assertTrue(AppDriver.settle(signIn) is MainActivity)
        // The backend stores the Facebook user id on the account whose token was saved.
        assertEquals("fb-7", backend.tokens[Preferences.prefObject.Auth().token]!!.facebookId)
    }

    /**
     * Seeds the backend user and the stored token, so launch lands on MainActivity without the
     * sign-in screens.
     */
    private fun signedInMain(email: String): MainActivity {
        AppDriver.signIn(email, "en", "en")
        return AppDriver.launch() as MainActivity
    }

    /**
     * The preferences are rows of a ListView. The row is found by key and clicked through the
     * adapter. first throws if the key is absent, failing the test.
     */
    private fun clickPreference(settings: Activity, key: String) {
        val list = settings.findViewById<ListView>(android.R.id.list)
        val position = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as android.preference.Preference).key == key
        }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppDriver.idle()
    }

    @Test
    fun settingsChangeTimeLanguageEmailAndReminderSwitch() {
        val main = signedInMain("settings@vivid.test")
        // The email is also stored locally so the settings screen has an address to show.
        Preferences.prefObject.Email().email = "settings@vivid.test"
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = AppDriver.next(main)!!
        assertTrue(settings is SettingsActivity)
        assertEquals("Settings", (settings as SettingsActivity).supportActionBar?.title)
        val texts = AppDriver.texts(settings.window.decorView)
        assertTrue(texts.contains("English (without subtitles)"))
        assertTrue(texts.contains("settings@vivid.test"))

        clickPreference(settings, "notify_time")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Picking 7:30 and confirming stores a time whose local hour and minute read back as 7 and
        // 30. The summary shows it as 07:30 AM.
        picker.updateTime(7, 30)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        val time = java.util.Calendar.getInstance().apply { timeInMillis = Preferences.prefObject.Notify().time }
        assertEquals(7, time.get(java.util.Calendar.HOUR_OF_DAY))
        assertEquals(30, time.get(java.util.Calendar.MINUTE))
        assertTrue(AppDriver.texts(settings.window.decorView).contains("07:30 AM"))

        // The switch starts on, so one click turns reminders off.
        clickPreference(settings, "notify_mode")
        assertFalse(Preferences.prefObject.Notify().mode)

        val prefs = PreferenceManager.getDefaultSharedPreferences(settings)
        // commit writes synchronously, as a change made in the settings screen would, and the
        // app's listener sends the new email to the backend.
        prefs.edit().putString("user_email", "changed@vivid.test").commit()
        assertTrue(AppDriver.waitFor { backend.users.any { it.email == "changed@vivid.test" } })
        // An invalid address is refused with a toast instead of reaching the server.
        prefs.edit().putString("user_email", "not an email").commit()
        assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.error_invalid_email) })

        clickPreference(settings, "user_language")
        // Item 1 is pt, as in sign-up. Confirming stores pt locally, sends it to the server and
        // starts MainActivity again.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.waitFor { Preferences.prefObject.Language().language == "pt" })
        assertEquals("pt", backend.users.first { it.email == "changed@vivid.test" }.language)
        assertTrue(AppDriver.waitFor { shadowOf(settings).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun settingsEmailWithoutNetworkKeepsOldEmailUntilRetrySendsTheNewOne() {
        val main = signedInMain("offline@vivid.test")
        Preferences.prefObject.Email().email = "offline@vivid.test"
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = AppDriver.next(main)!!
        backend.offline = true
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("user_email", "later@vivid.test").commit()
        // An always-false condition just runs the looper for half a second, letting the failed
        // send finish.
        AppDriver.waitFor(500) { false }
        // The failed send leaves the stored email unchanged.
        assertEquals("offline@vivid.test", Preferences.prefObject.Email().email)
        backend.offline = false
        // Retry resends the pending email. Only after that succeeds does the stored email change.
        AppDriver.findText(settings.window.decorView, "Retry")!!.performClick()
        assertTrue(AppDriver.waitFor { Preferences.prefObject.Email().email == "later@vivid.test" })
        assertTrue(backend.users.any { it.email == "later@vivid.test" })
    }

    @Test
    fun logoutClearsStoredDataAndOpensSignIn() {
        val main = signedInMain("logout@vivid.test")
        Preferences.prefObject.Email().email = "logout@vivid.test"
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        // Logout asks first, and the dialog's positive button confirms.
        click(main, R.id.clMenuLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()

        // Both stored values are reset to empty, and the chain settles on the sign-in screen.
        assertEquals("", Preferences.prefObject.Auth().token)
        assertEquals("", Preferences.prefObject.Email().email)
        assertTrue(main.isFinishing)
        assertTrue(AppDriver.settle(main) is SignInActivity)
    }

    @Test
    fun feedbackIsSentOrAskedFor() {
        val main = signedInMain("feedback@vivid.test")
        click(main, R.id.clMenuFeedback)
        val feedback = AppDriver.next(main)!!
        assertTrue(feedback is FeedbackActivity)
        assertEquals("Feedback", (feedback as FeedbackActivity).supportActionBar?.title)

        // Text of only spaces counts as empty and is refused with a toast.
        type(feedback, R.id.etFeedback, "   ")
        click(feedback, R.id.btFeedbackSubmit)
        assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast() == "Please, write a feedback" })

        type(feedback, R.id.etFeedback, "Great clips")
        click(feedback, R.id.btFeedbackSubmit)
        // A sent feedback closes the screen with a thank-you toast, and the backend keeps the
        // text.
        assertTrue(AppDriver.waitFor { feedback.isFinishing })
        assertEquals("Thanks for feedback! :D", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.feedback.contains("Great clips"))
    }
}
