package com.fenvolio.app.vivid

import android.app.Activity
import backend.BackendStub
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.FacebookSdk
import com.fenvolio.app.vivid.repository.Preferences
import com.facebook.internal.FacebookInitProvider
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executor

/**
 * Drives the app as the system and a user would: the launcher's start, the activities the app
 * starts, and the main looper while background work finishes.
 */
object AppDriver {

    /** The backend stand-in, on a free port; ServerApi is pointed at it. */
    val backend: BackendStub by lazy {
        BackendStub(File("stubs/backend/data.json")).start().also { System.setProperty("vivid.api.url", it.url) }
    }

    /**
     * Starts the backend stand-in with no accounts, as a fresh server, and installs the
     * manifest's FacebookInitProvider, which Robolectric leaves out.
     */
    fun setUp() {
        backend.offline = false
        backend.malformed = false
        backend.users.clear()
        backend.tokens.clear()
        FacebookSdk.setExecutor(Executor { })
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.fenvolio.app.vivid.FacebookInitProvider")
    }

    /**
     * Gives the backend a user with a token and stores that token, as after a sign-in; the intro
     * is passed and the app's language stored.
     */
    fun signIn(email: String, serverLanguage: String, language: String): BackendStub.User {
        val user = BackendStub.User(email, "pw", serverLanguage)
        backend.users.add(user)
        backend.tokens["token-$email"] = user
        Preferences.prefObject.Auth().lockIntroScreen()
        Preferences.prefObject.Auth().token = "token-$email"
        Preferences.prefObject.Language().language = language
        return user
    }

    /** Starts the launcher activity and follows the activities it hands on to. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return settle(Robolectric.buildActivity(type, intent).setup().get())
    }

    /** While the activity is finishing, opens the activity it started. */
    fun settle(activity: Activity): Activity {
        var current = activity
        idle()
        while (current.isFinishing) {
            current = next(current) ?: return current
            idle()
        }
        return current
    }

    /** Opens the activity that the given one started last, if any. */
    fun next(activity: Activity): Activity? {
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until condition holds, giving background threads time to post. */
    fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps view as a finger would: a touch at its centre, sent to its window's root. */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idle()
    }

    /** The texts of the visible text views under view, in screen order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible text view under view that shows text, if any. */
    fun findText(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text.toString() == text }
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}

/**
 * Sets the app's surroundings up before each test and, after it, lets the main looper run what
 * the test's last steps posted (LiveData held in companions would otherwise keep a lost post),
 * then drops the EventBus that the test's activities stay registered with, as a new process would.
 */
class AppRule : ExternalResource() {
    override fun before() = AppDriver.setUp()

    override fun after() {
        AppDriver.waitFor(300) { false }
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }
}
