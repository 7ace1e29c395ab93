/*
 * Drives the player screen end to end under Robolectric: a user is signed in against the backend
 * stub, the main screen is launched, a clip is opened, and its controls are worked through clicks,
 * taps and main-looper time. The helpers main and player fix the order most of these tests need:
 * sign in, store the same email, launch, wait for the video list, click the first row, then wait
 * for the first subtitle and the pause button. english, playing and count read state back off the
 * views. Playback time moves only when the main looper is idled, so play(n) stands for n seconds
 * of video. Saved recordings are checked by reading the record table on a worker thread.
 */
package com.fenvolio.app.vivid

import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import backend.BackendStub
import com.fenvolio.app.vivid.data.SubtitlesMode
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.database.DatabaseHelper
import com.fenvolio.app.vivid.ui.activity.MainActivity
import com.fenvolio.app.vivid.ui.activity.PlayerActivity
import com.fenvolio.app.vivid.ui.fragment.PlayerModeFragment
import com.fenvolio.app.vivid.ui.fragment.RecordModeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @get:Rule
    val app = AppRule()

    /**
     * This is a getter, not a stored value, so every access reads AppDriver.backend as it is at
     * that moment.
     */
    private val backend get() = AppDriver.backend

    /**
     * Set only by main(). Reading it before main() or player() has run throws, because it is
     * lateinit.
     */
    private lateinit var user: BackendStub.User

    /**
     * The email stored here is the same one used to sign in. The send-transcripts test expects
     * this address in both the backend request and the toast.
     */
    private fun main(): MainActivity {
        user = AppDriver.signIn("player@vivid.test", "pt", "pt")
        Preferences.prefObject.Email().email = "player@vivid.test"
        return AppDriver.launch() as MainActivity
    }

    /** Opens the first clip from Browse and waits until it plays. */
    private fun player(): PlayerActivity {
        val main = main()
        val videos = main.findViewById<RecyclerView>(R.id.rvVideos)
        // Rows appear only after the list loads. Clicking child 0 earlier would hit a null view.
        assertTrue(AppDriver.waitFor { videos.adapter != null && videos.childCount > 0 })
        videos.getChildAt(0).performClick()
        val player = AppDriver.next(main) as PlayerActivity
        // Both checks are needed. The first subtitle shows the transcript has loaded, and a
        // visible pause button shows playback has started.
        assertTrue(AppDriver.waitFor { english(player) == "Good morning!" && playing(player) })
        return player
    }

    /**
     * Returns null when the view or its text is missing, so waitFor conditions compare without
     * throwing.
     */
    private fun english(player: PlayerActivity) =
            player.findViewById<TextView>(R.id.tvEnglishSubtitles)?.text?.toString()

    /**
     * Only a visible pause button counts as playing. A missing button or any other visibility
     * counts as stopped.
     */
    private fun playing(player: PlayerActivity) = player.findViewById<View>(R.id.btPause)?.visibility == View.VISIBLE

    /**
     * Moves the main looper clock forward. The tests use this as elapsed playback: right after
     * start, play(6) moves the subtitle to the second phrase.
     */
    private fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Unlike tap, this calls performClick directly and then idles, so work posted by the click
     * finishes before the next assertion.
     */
    private fun click(player: PlayerActivity, id: Int) {
        player.findViewById<View>(id).performClick()
        AppDriver.idle()
    }

    private fun tap(player: PlayerActivity, id: Int) = AppDriver.tap(player.findViewById(id))

    /**
     * The record-mode counter reads current/total, for example 1/3 on the first of three phrases.
     */
    private fun count(player: PlayerActivity) = player.findViewById<TextView>(R.id.tvRecordModePhrasesCount).text.toString()

    /** The saved record rows of clip 1, read off the main thread as the app reads them. */
    private fun records() = Executors.newSingleThreadExecutor().submit(Callable { DatabaseHelper.db.recordDao().get(1) }).get()

    /** Whether the whole view lies on the screen. */
    private fun onScreen(view: View) = Rect().let { view.getGlobalVisibleRect(it) && it.width() == view.width && it.height() == view.height }

    @Test
    fun clipPlaysFromBeginTimeWithSubtitlesAndSeekbarAndStopsAtItsEnd() {
        val player = player()
        // Clip 1 plays only the window from second 10 to second 40 of its cue.
        assertEquals("videoId=1 cue=cafe0000001 beginTime=10 endTime=40",
                PlayerActivity.model!!.let { "videoId=${it.videoId} cue=${it.cue} beginTime=${it.beginTime} endTime=${it.endTime}" })
        assertEquals("Bom dia!", player.findViewById<TextView>(R.id.tvTranslateSubtitles).text.toString())
        // Six seconds in, the second phrase shows and progress is 6. Progress therefore counts
        // from beginTime, not from the start of the file.
        play(6)
        assertEquals("A coffee, please.", english(player))
        val seekBar = player.findViewById<SeekBar>(R.id.seekBarVideoNavigation)
        // The 10 to 40 window lasts 30 seconds, and the bar's maximum is 29.
        assertEquals(29, seekBar.max)
        assertEquals(6, seekBar.progress)

        // Thirty more seconds run past endTime. The player then returns to the first phrase with
        // progress 0 and is no longer playing.
        play(30)
        assertTrue(AppDriver.waitFor { english(player) == "Good morning!" })
        assertEquals(0, seekBar.progress)
        assertTrue(!playing(player))
    }

    @Test
    fun loadErrorIsShown() {
        val main = main()
        val videos = main.findViewById<RecyclerView>(R.id.rvVideos)
        assertTrue(AppDriver.waitFor { videos.adapter != null && videos.childCount > 0 })
        // Going offline after the list has loaded but before the click means only the player's own
        // load fails.
        backend.offline = true
        videos.getChildAt(0).performClick()
        val player = AppDriver.next(main) as PlayerActivity
        val error = player.findViewById<TextView>(R.id.tvPlayerError)
        assertTrue(AppDriver.waitFor { error.visibility == View.VISIBLE })
        assertEquals(player.getString(R.string.error_no_internet_connection), error.text.toString())
    }

    @Test
    fun phraseControlsMoveRepeatSeekAndCycleSubtitles() {
        val player = player()
        for (word in listOf(R.string.back, R.string.play_pause, R.string.next, R.string.repeat, R.string.subtitles,
                        R.string.save_phrase, R.string.record).map { player.getString(it) }) {
            // Each control label must be found and lie wholly on screen, not just exist in the
            // layout.
            assertTrue(word, AppDriver.findText(player.window.decorView, word)?.let { onScreen(it) } == true)
        }
        tap(player, R.id.btNextStamp)
        assertEquals("A coffee, please.", english(player))
        click(player, R.id.btBackStamp)
        assertEquals("Good morning!", english(player))

        // With repeat on, 7 seconds of play still show the first phrase, whereas without repeat
        // the second phrase appears at 6 seconds. The second click turns repeat off again.
        click(player, R.id.btRepeatTimeStamp)
        assertEquals(player.getString(R.string.repeat_phrase_on), ShadowToast.getTextOfLatestToast())
        play(7)
        assertEquals("Good morning!", english(player))
        click(player, R.id.btRepeatTimeStamp)

        val seekBar = player.findViewById<SeekBar>(R.id.seekBarVideoNavigation)
        // The listener is read by reflection from the framework field because setting progress
        // alone does not call onStopTrackingTouch, which is where the seek happens.
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener").apply { isAccessible = true }
                .get(seekBar) as SeekBar.OnSeekBarChangeListener
        // Progress 14 means beginTime plus 14, which is second 24 and falls in the third phrase
        // (it starts at 22).
        seekBar.progress = 14
        listener.onStopTrackingTouch(seekBar)
        AppDriver.idle()
        assertEquals("Thank you very much.", english(player))

        // The subtitle button cycles through three states: the first press hides the translation,
        // the second also hides the English and stores HIDE_SUBTITLES, and the third shows the
        // translation again.
        click(player, R.id.btSubtitles)
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.tvTranslateSubtitles).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.tvEnglishSubtitles).visibility)
        click(player, R.id.btSubtitles)
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.tvEnglishSubtitles).visibility)
        assertEquals(SubtitlesMode.HIDE_SUBTITLES, Preferences.prefObject.Player().subtitlesMode)
        click(player, R.id.btSubtitles)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.tvTranslateSubtitles).visibility)

        // Tapping the free area pauses the video, and the play button resumes it.
        click(player, R.id.frameFreeSpace)
        assertTrue(!playing(player))
        click(player, R.id.btPlay)
        assertTrue(playing(player))
    }

    @Test
    fun tappingAWordSpeaksIt() {
        val player = player()
        // Moves to the second phrase so the tapped word comes from a line with several words.
        click(player, R.id.btNextStamp)
        val text = player.findViewById<TextView>(R.id.tvEnglishSubtitles).text as Spannable
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Only the words carry spans. Punctuation and spaces are left out, so "please." gives the
        // span "please".
        assertEquals(listOf("A", "coffee", "please"), spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // The span's onClick is called directly, because clicking the TextView itself would not
        // pick out a particular word.
        spans[1].onClick(player.findViewById(R.id.tvEnglishSubtitles))
        assertEquals("coffee", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun savePhraseAndSendTranscripts() {
        val player = player()
        click(player, R.id.btSavePhrase)
        // Phrase id 101 must reach the stub user's list, and the toast quotes the English text of
        // the current phrase.
        assertTrue(AppDriver.waitFor { user.phrases.contains(101) })
        assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast() == "Phrase \"Good morning!\" saved" })

        click(player, R.id.btSendTranscripts)
        assertTrue(AppDriver.waitFor { backend.transcriptRequests.contains("player@vivid.test" to 1) })
        assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast() == "Transcripts sent to player@vivid.test" })

        // Once offline, the same button shows the no-connection message instead of the success
        // toast.
        backend.offline = true
        click(player, R.id.btSendTranscripts)
        assertTrue(AppDriver.waitFor { ShadowToast.getTextOfLatestToast() == player.getString(R.string.error_no_internet_connection) })
    }

    @Test
    fun recordModeRecordsPlaysBackAndReturns() {
        val player = player()
        // The default time zone is changed only while record mode opens and is restored at once.
        // The later timer checks, 00:02 and 00:03, must hold whatever zone was set when the mode
        // opened.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        tap(player, R.id.btRecordNow)
        TimeZone.setDefault(zone)
        assertTrue(player.supportFragmentManager.findFragmentById(R.id.framePlayerMode) is RecordModeFragment)
        // The counter starts at 1/3, and the record-mode next and back buttons each move it by one
        // phrase.
        assertEquals("1/3", count(player))
        tap(player, R.id.btRecordModeNextStamp)
        assertEquals("2/3", count(player))
        tap(player, R.id.btRecordModeBackStamp)
        assertEquals("1/3", count(player))
        // A recording is expected at record_1_0.3gpp, for video 1 and phrase index 0. The shadow
        // player is told that file lasts 3000 ms and prepares with no delay.
        val file = File(player.filesDir, "record_1_0.3gpp")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(3000, 0))

        // Starting a recording pauses the video and shows the stop button.
        tap(player, R.id.btRecordModeRecord)
        assertTrue(!playing(player))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeStop).visibility)
        play(2)
        assertEquals("00:02", player.findViewById<TextView>(R.id.tvRecordModeTimer).text.toString())
        tap(player, R.id.btRecordModeStop)
        // Stopping saves a row for video 1, phrase 0. The timer then shows the file's 3000 ms
        // length as 00:03, not the 2 seconds that were recorded.
        assertTrue(AppDriver.waitFor { records().any { it.videoId == 1 && it.phraseNum == 0 } })
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModePlay).visibility)
        assertEquals("00:03", player.findViewById<TextView>(R.id.tvRecordModeTimer).text.toString())

        // Playing the recording and stopping it leads to the repeat-record button. Recording again
        // and stopping brings back the play button.
        tap(player, R.id.btRecordModePlay)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeStop).visibility)
        tap(player, R.id.btRecordModeStop)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeRepeatRecord).visibility)
        tap(player, R.id.btRecordModeRepeatRecord)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeStop).visibility)
        tap(player, R.id.btRecordModeStop)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModePlay).visibility)

        // The next phrase has no recording yet, so the record button shows.
        tap(player, R.id.btRecordModeNextStamp)
        assertEquals("2/3", count(player))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeRecord).visibility)

        // Leaving record mode puts back the player fragment on the phrase reached there, which is
        // the second one.
        tap(player, R.id.btExitRecording)
        assertTrue(player.supportFragmentManager.findFragmentById(R.id.framePlayerMode) is PlayerModeFragment)
        assertEquals("A coffee, please.", english(player))
    }

    /** A recorder stopped before any audio came in, which throws as a device's does. */
    @Implements(MediaRecorder::class)
    class StopBeforeAudio : ShadowMediaRecorder() {
        /**
         * Replacing stop with a throw sends the recording flow down its failing-stop path.
         */
        @Implementation
        override fun stop(): Unit = throw RuntimeException("stop failed")
    }

    @Test
    @Config(shadows = [StopBeforeAudio::class])
    fun stopRightAfterRecordKeepsNoRecording() {
        val player = player()
        tap(player, R.id.btRecordNow)
        tap(player, R.id.btRecordModeRecord)
        tap(player, R.id.btRecordModeStop)
        // After the failed stop, the record button comes back and no row is saved.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btRecordModeRecord).visibility)
        assertTrue(records().isEmpty())
    }

    @Test
    fun leavingRecordModeKeepsThePhraseReachedThere() {
        val player = player()
        click(player, R.id.btRecordNow)
        // Seven seconds pass in record mode, yet next still moves from 1/3 to 2/3, so time spent
        // there does not advance the phrase.
        play(7)
        click(player, R.id.btRecordModeNextStamp)
        assertEquals("2/3", count(player))
        click(player, R.id.btExitRecording)
        // After leaving record mode and one more second, the player shows the second phrase that
        // was reached there.
        play(1)
        assertEquals("A coffee, please.", english(player))
    }

    @Test
    fun myStoryPlaysTheServersClip() {
        val main = main()
        // The My Story menu item opens the player without going through Browse. The model's cue
        // then comes from the server's story clip.
        main.findViewById<View>(R.id.clMenuMyStory).performClick()
        val player = AppDriver.next(main) as PlayerActivity
        assertTrue(AppDriver.waitFor { english(player) == "This is my story." && playing(player) })
        assertEquals("story000009", PlayerActivity.model!!.cue)
    }
}
