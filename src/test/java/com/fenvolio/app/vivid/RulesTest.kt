/*
 * Tests the app's rules below the UI: how ServerApi turns backend stub answers into exception
 * types, how transcripts are ordered and de-duplicated, and how the view models map loads and
 * playback positions onto LiveData. It also covers the record table and preference defaults.
 * ServerApi calls block, so each one goes through background, which runs it on a new single-thread
 * executor and waits for the result. expect unwraps the resulting ExecutionException to compare
 * the cause's exact class, and value polls LiveData until a condition holds.
 */
package com.fenvolio.app.vivid

import android.arch.lifecycle.LiveData
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.data.Record
import com.fenvolio.app.vivid.data.SubtitlesMode
import com.fenvolio.app.vivid.repository.ContentNotFoundServerException
import com.fenvolio.app.vivid.repository.InvalidEmailServerException
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Phrase
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.repository.TranscriptPhrase
import com.fenvolio.app.vivid.repository.UnauthorizedServerException
import com.fenvolio.app.vivid.repository.UserAlreadyExistsServerException
import com.fenvolio.app.vivid.repository.WrongAnswerServerException
import com.fenvolio.app.vivid.repository.WrongAuthDataServerException
import com.fenvolio.app.vivid.repository.database.DatabaseHelper
import com.fenvolio.app.vivid.viewmodel.BrowseViewModel
import com.fenvolio.app.vivid.viewmodel.LoadStatusData
import com.fenvolio.app.vivid.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @get:Rule
    val app = AppRule()

    private val backend get() = AppDriver.backend

    /**
     * A getter, so each call gets ServerApi.apiObject as it is at that moment.
     */
    private val api get() = ServerApi.apiObject

    /** ServerApi blocks, so it runs off the main thread as the app runs it. */
    private fun <T> background(call: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { call() }).get()

    /**
     * Passes only when the cause's class is exactly type, not a subclass. If the call returns
     * normally, fail throws an AssertionError, which is not an ExecutionException, so it escapes
     * the catch and fails the test.
     */
    private fun expect(type: Class<out Exception>, call: () -> Unit) {
        try {
            background(call)
            fail("expected " + type.simpleName)
        } catch (e: java.util.concurrent.ExecutionException) {
            assertEquals(type, e.cause!!.javaClass)
        }
    }

    private fun signedIn(email: String) = AppDriver.signIn(email, "pt", "pt")

    @Test
    fun serverApiMapsAnswersToExceptions() {
        // Signing in first gives a valid token, so each later case isolates a single error.
        signedIn("rules@vivid.test")
        expect(UserAlreadyExistsServerException::class.java) { api.Security().register("rules@vivid.test", "pw", "en") }
        // An empty email maps to wrong auth data, not to an invalid email.
        expect(WrongAuthDataServerException::class.java) { api.Security().register("", "pw", "en") }
        expect(WrongAuthDataServerException::class.java) { api.Security().login("rules@vivid.test", "nope") }
        expect(InvalidEmailServerException::class.java) { api.User().setEmail("not-an-email") }
        expect(ContentNotFoundServerException::class.java) { api.VideoContent().transcripts(77) }
        // Each backend flag is cleared before the next one is set, so only one fault applies per
        // case.
        backend.malformed = true
        expect(WrongAnswerServerException::class.java) { api.VideoContent().categories() }
        backend.malformed = false
        backend.offline = true
        expect(NotNetworkServerException::class.java) { api.VideoContent().categories() }
        backend.offline = false
        // With a token the backend does not know, the same call becomes unauthorized.
        Preferences.prefObject.Auth().token = "unknown"
        expect(UnauthorizedServerException::class.java) { api.VideoContent().categories() }
    }

    @Test
    fun transcriptsKeepTheFirstOfEachStartTimeInOrder() {
        signedIn("order@vivid.test")
        // Video 4 has stamps sharing a start time. Only the first one for each start time is kept,
        // ordered by start, so the ids come out 401, 404, 402.
        val stamps = background { api.VideoContent().transcripts(4) }
        assertEquals(listOf(0, 10, 20), stamps.map { it.startTime })
        assertEquals(listOf(401, 404, 402), stamps.map { it.id })
        assertEquals("As estrelas queimam hidrogênio.", stamps[0].translateText)
    }

    @Test
    fun phraseWithoutEnglishTranscriptHasEmptyEnglishText() {
        val portuguese = TranscriptPhrase().apply { language = "portuguese"; text = "Olá" }
        for (transcripts in listOf(listOf(portuguese), emptyList())) {
            // With only a Portuguese transcript, or with none, both the English and the translated
            // text are empty strings.
            val phrase = Phrase().apply { id = 7; this.transcripts = transcripts }.getPhrase()
            assertEquals(listOf<Any>(7, "", ""), listOf(phrase.id, phrase.englishText, phrase.translateText))
        }
    }

    /**
     * Waits until the condition holds on the LiveData's value, then returns the value read
     * afterwards.
     */
    private fun <T> value(data: LiveData<T>, condition: (T?) -> Boolean): T? {
        assertTrue(AppDriver.waitFor { condition(data.value) })
        return data.value
    }

    @Test
    fun browseViewModelMapsErrorsToStatuses() {
        signedIn("status@vivid.test")
        val model = BrowseViewModel()
        // Category 99 with filter None gives an empty list and the SUCESS status.
        model.loadVideos(99, "None")
        assertEquals(emptyList<Any>(), value(model.videos) { it != null })
        assertEquals(NetworkStatusData.SUCESS, model.status.value)
        val cases = listOf(
                { backend.malformed = true } to NetworkStatusData.SERVER_ERROR,
                { backend.malformed = false; backend.offline = true } to NetworkStatusData.NOT_NETWORK,
                { backend.offline = false; Preferences.prefObject.Auth().token = "gone" } to NetworkStatusData.EXPIRED_TOKEN)
        // Each setUp first clears the previous case's flag, then reloads with the default
        // arguments and waits for the matching status.
        for ((setUp, status) in cases) {
            setUp()
            model.loadVideos()
            assertEquals(status, value(model.status) { it == status })
        }
    }

    @Test
    fun playerViewModelFollowsPositionPhrasesRepeatAndDuration() {
        signedIn("model@vivid.test")
        DatabaseHelper().init(RuntimeEnvironment.getApplication())
        // Video 1, with a window from 10 to 40 seconds.
        val model = PlayerViewModel(1, "cafe0000001", 10, 40)
        model.loadData()
        value(model.getStatus()) { it == LoadStatusData.SUCCESS }

        // Before any position has been parsed, next gives the 10-second start and back gives -1.
        assertEquals(10, model.nextTimeStampPosition())
        assertEquals(-1, model.backTimeStampPosition())
        // Position 16 with a duration of 300: the seekbar length is 40 - 10 = 30 and its progress
        // is 16 - 10 = 6. The current phrase is the second, and its next stamp starts at 22.
        model.parsePosition(16, false, 300)
        assertEquals(30, value(model.seekbarDuration) { it != null })
        assertEquals("A coffee, please.", value(model.timeStamp) { it != null }!!.englishText)
        assertEquals(6, model.seekbarPosition.value)
        assertEquals(22, model.nextTimeStampPosition())
        assertEquals("3/3", model.subState)
        assertEquals(22, model.nextTimeStampPosition())
        // At 23 there is no next stamp (-1). At 41, past the end, back gives 22.
        model.parsePosition(23, true)
        assertEquals(-1, model.nextTimeStampPosition())
        model.parsePosition(41)
        assertEquals(22, model.backTimeStampPosition())

        // With repeat on, parsing 15 makes back return 15. Moving on to 23 then makes
        // switchPositionForRepeat post 15, and the stamp number stays 1.
        model.isRepeatTimeStamp = true
        model.parsePosition(15, true)
        assertEquals(15, model.backTimeStampPosition())
        model.parsePosition(23)
        assertEquals(15, value(model.switchPositionForRepeat()) { it != null })
        assertEquals(1, model.getCurrentStampNum())

        // stop resets the seekbar to 0 and the current stamp to the first phrase.
        model.stop()
        assertEquals(0, value(model.seekbarPosition) { it == 0 })
        assertEquals("Good morning!", model.getCurrentStamp().englishText)

        // An end time of 0 runs to the end of the video: a duration of 120 minus a begin of 5
        // gives 115.
        val whole = PlayerViewModel(4, "stars000004", 5, 0)
        whole.loadData()
        value(whole.getStatus()) { it == LoadStatusData.SUCCESS }
        whole.parsePosition(6, false, 120)
        assertEquals(115, value(whole.seekbarDuration) { it != null })
    }

    @Test
    fun recordRowIsOnePerVideoAndPhrase() {
        DatabaseHelper().init(RuntimeEnvironment.getApplication())
        val dao = DatabaseHelper.db.recordDao()
        // Inserting (3, 1) a second time leaves a single row, so video 3 has phrases 1 and 2, and
        // video 8's row stays separate.
        background { dao.insert(Record(3, 1)); dao.insert(Record(3, 1)); dao.insert(Record(3, 2)); dao.insert(Record(8, 1)) }
        assertEquals(listOf(1, 2), background { dao.get(3) }.map { it.phraseNum }.sorted())
    }

    @Test
    @Config(qualifiers = "de")
    fun appFallsBackToVietnameseForAnUnlistedDeviceLanguage() {
        // German is not offered, so both the stored language and the default locale become vi.
        assertEquals("vi", Preferences.prefObject.Language().language)
        assertEquals("vi", java.util.Locale.getDefault().language)
    }

    @Test
    fun preferencesDefaultsAndLogout() {
        val prefs = Preferences.prefObject
        // Fresh defaults: the intro screen is open, notifications are on, all subtitles show, and
        // the next notify time is 23 to 24 hours ahead.
        assertTrue(prefs.Auth().isOpenIntroScreen)
        assertTrue(prefs.Notify().mode)
        assertEquals(SubtitlesMode.ALL_SUBTITLES, prefs.Player().subtitlesMode)
        val tomorrow = prefs.Notify().time - System.currentTimeMillis()
        assertTrue(tomorrow > TimeUnit.HOURS.toMillis(23) && tomorrow <= TimeUnit.DAYS.toMillis(1))

        prefs.Auth().lockIntroScreen()
        prefs.Auth().token = "t"
        prefs.Email().email = "e@vivid.test"
        prefs.Language().language = "pt"
        prefs.Notify().time = 5L
        prefs.Player().subtitlesMode = SubtitlesMode.HIDE_SUBTITLES
        // logout clears the token, email and language and sets a notify time later than 5. It
        // keeps the intro lock and the subtitle mode.
        prefs.logout()
        assertEquals("", prefs.Auth().token)
        assertEquals("", prefs.Email().email)
        assertTrue(prefs.Language().isEmpty())
        assertTrue(prefs.Notify().time > 5L)
        assertFalse(prefs.Auth().isOpenIntroScreen)
        assertEquals(SubtitlesMode.HIDE_SUBTITLES, prefs.Player().subtitlesMode)
    }
}
