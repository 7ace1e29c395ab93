/*
 * Robolectric tests of the signed-in screens. They cover browsing categories and videos, the
 * drawer's skill-level filters, the language dialog shown after launch, and the phrase list with
 * speech, swipe-to-delete and undo. They also cover sharing an invite and the Our team and My
 * story screens. Each test seeds a user with AppDriver.signIn, launches the app and waits on the
 * main looper for background loads. It then asserts on views, Preferences or the backend's
 * records. Expected counts and names come from the backend's data file, so they follow it.
 */
package com.fenvolio.app.vivid

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.ui.activity.MainActivity
import com.fenvolio.app.vivid.ui.activity.MyStoryActivity
import com.fenvolio.app.vivid.ui.activity.OurTeamActivity
import com.fenvolio.app.vivid.ui.activity.SignInActivity
import com.fenvolio.app.vivid.ui.adapter.VideosAdapter
import com.fenvolio.app.vivid.ui.fragment.BrowseFragment
import com.fenvolio.app.vivid.ui.fragment.PhraseListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContentTest {

    @get:Rule
    val app = AppRule()

    private val backend get() = AppDriver.backend

    /**
     * The local language is always en here. serverLanguage sets what the backend reports for the
     * account.
     */
    private fun signedIn(email: String, serverLanguage: String = "en") = AppDriver.signIn(email, serverLanguage, "en")

    private fun videos(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rvVideos)

    /**
     * Reads the adapter's list rather than views, so rows that are not laid out are still checked.
     */
    private fun videoNames(main: MainActivity) = (videos(main).adapter as VideosAdapter).videos.map { it.name }

    /**
     * Both lists get adapters only after their loads post back. waitFor returns false after 5
     * seconds.
     */
    private fun loaded(main: MainActivity) = AppDriver.waitFor {
        videos(main).adapter != null && main.findViewById<RecyclerView>(R.id.rvCategories).adapter != null
    }

    private fun visible(main: MainActivity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun browseShowsCategoriesAndReloadsVideosOfATappedCategory() {
        signedIn("browse@vivid.test")
        val main = AppDriver.launch() as MainActivity
        assertTrue(loaded(main))
        val categories = main.findViewById<RecyclerView>(R.id.rvCategories)
        // The data holds four categories and five videos. Only the first, current category is
        // underlined, with one UnderlineSpan.
        assertEquals(4, categories.adapter!!.itemCount)
        val first = categories.getChildAt(0).findViewById<TextView>(R.id.tvCategoryName).text as Spanned
        assertEquals(1, first.getSpans(0, first.length, UnderlineSpan::class.java).size)
        assertEquals(5, videos(main).adapter!!.itemCount)
        assertEquals("Showing All videos", main.findViewById<TextView>(R.id.tvCurrentCategory).text.toString())

        // Tapping category 1 reloads from the server. The header then names Movies and two videos
        // remain.
        categories.getChildAt(1).performClick()
        assertTrue(AppDriver.waitFor { videos(main).adapter?.itemCount == 2 })
        assertEquals(listOf("The last scene", "Coming soon"), videoNames(main))
        assertEquals("Showing Movies videos", main.findViewById<TextView>(R.id.tvCurrentCategory).text.toString())
    }

    @Test
    fun browseErrorOffersRetryAndExpiredTokenOpensSignIn() {
        signedIn("retry@vivid.test")
        backend.offline = true
        val main = AppDriver.launch() as MainActivity
        assertTrue(AppDriver.waitFor { AppDriver.findText(main.window.decorView, "Retry") != null })
        assertTrue(AppDriver.findText(main.window.decorView, "No internet connection") != null)

        backend.offline = false
        AppDriver.findText(main.window.decorView, "Retry")!!.performClick()
        assertTrue(AppDriver.waitFor { videos(main).adapter?.itemCount == 5 })

        // Without its token the next request is refused, and that must close MainActivity and lead
        // to sign-in.
        backend.tokens.remove("token-retry@vivid.test")
        main.findViewById<RecyclerView>(R.id.rvCategories).getChildAt(2).performClick()
        assertTrue(AppDriver.waitFor { main.isFinishing })
        assertTrue(AppDriver.settle(main) is SignInActivity)
    }

    @Test
    fun skillLevelsFilterVideosAndTheListCollapses() {
        signedIn("skills@vivid.test")
        val main = AppDriver.launch() as MainActivity
        assertTrue(loaded(main))
        main.findViewById<View>(R.id.clMenuNewbie).performClick()
        // The assertion follows a bare idle, so the filter is applied on the main thread to the
        // list already loaded.
        AppDriver.idle()
        assertEquals(listOf("At the cafe", "Coming soon"), videoNames(main))

        main.findViewById<RecyclerView>(R.id.rvCategories).getChildAt(1).performClick()
        // The skill filter stays on across the category change: Movies with Newbie leaves one
        // video.
        assertTrue(AppDriver.waitFor { videos(main).adapter?.itemCount == 1 })
        main.findViewById<View>(R.id.clMenuAdvanced).performClick()
        AppDriver.idle()
        // Advanced leaves no video, so the empty-list text is shown.
        assertEquals(0, videos(main).adapter!!.itemCount)
        assertTrue(visible(main, R.id.tvBrowseEmptyList))

        main.findViewById<View>(R.id.clMenuAll).performClick()
        AppDriver.idle()
        // All lifts only the skill filter. The category stays Movies, so both of its videos return
        // and the empty text hides.
        assertEquals(listOf("The last scene", "Coming soon"), videoNames(main))
        assertFalse(visible(main, R.id.tvBrowseEmptyList))

        // The skill-level header toggles the list: the first click hides it (GONE), and the second
        // shows it again.
        main.findViewById<View>(R.id.clMenuSkillLevel).performClick()
        assertEquals(View.GONE, main.findViewById<LinearLayout>(R.id.llSkillList).visibility)
        main.findViewById<View>(R.id.clMenuSkillLevel).performClick()
        assertTrue(visible(main, R.id.llSkillList))
    }

    @Test
    fun skillLevelFromPhraseListReturnsToFilteredBrowse() {
        signedIn("back@vivid.test")
        val main = AppDriver.launch() as MainActivity
        main.findViewById<View>(R.id.clMenuPhraseList).performClick()
        AppDriver.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameFragment) is PhraseListFragment)

        // Choosing a level while on the phrase list swaps in a BrowseFragment with that rate, and
        // its first load is already filtered.
        main.findViewById<View>(R.id.clMenuBeginner).performClick()
        AppDriver.idle()
        val browse = main.supportFragmentManager.findFragmentById(R.id.frameFragment) as BrowseFragment
        assertEquals("beginner", browse.rate)
        assertTrue(AppDriver.waitFor { videos(main).adapter != null })
        assertEquals(listOf("A trip to the sea"), videoNames(main))
    }

    @Test
    fun serverLanguageDialogStoresServersOrSendsLocal() {
        signedIn("pt@vivid.test", "pt")
        val main = AppDriver.launch() as MainActivity
        // The server's pt differs from the local en, so a dialog asks. Positive adopts pt and
        // starts MainActivity again.
        assertTrue(AppDriver.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals("pt", Preferences.prefObject.Language().language)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val user = signedIn("vi@vivid.test", "vi")
        val second = AppDriver.launch() as MainActivity
        // The second launch's dialog must be a newly shown one, not the first dialog still on
        // record.
        assertTrue(AppDriver.waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { it.isShowing && it != ShadowDialog.getShownDialogs()[0] } == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(AppDriver.waitFor { user.language == "en" })
        assertEquals("en", Preferences.prefObject.Language().language)
        assertTrue(!second.isFinishing)
    }

    @Test
    fun phraseListPlaysDeletesAndUndoes() {
        val user = signedIn("phrases@vivid.test", "en")
        // Both languages are pt, so each row shows the pt translation beside the English phrase.
        user.language = "pt"
        Preferences.prefObject.Language().language = "pt"
        user.phrases.addAll(listOf(101, 102, 103))
        val main = AppDriver.launch() as MainActivity
        main.findViewById<View>(R.id.clMenuPhraseList).performClick()
        AppDriver.idle()
        val list = main.findViewById<RecyclerView>(R.id.rvPhraseList)
        assertTrue(AppDriver.waitFor { list.adapter?.itemCount == 3 && list.childCount == 3 })
        val row = list.getChildAt(0)
        assertEquals("Good morning!", row.findViewById<TextView>(R.id.tvEnglishPhrase).text.toString())
        assertEquals("Bom dia!", row.findViewById<TextView>(R.id.tvMainPhrase).text.toString())

        row.findViewById<View>(R.id.btPlayPhrase).performClick()
        // The play button speaks the English phrase through TextToSpeech.
        assertEquals("Good morning!", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // The ItemTouchHelper is the list's first item decoration. Its callback is taken by
        // reflection so a swipe can be fired directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
                .get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.END)
        AppDriver.idle()
        // The row leaves the adapter at once, but the server still holds all three phrases.
        assertEquals(2, list.adapter!!.itemCount)
        AppDriver.findText(main.window.decorView, "Undo")!!.performClick()
        // Half a second of looper after Undo brings the row back, and the server set was never
        // changed.
        AppDriver.waitFor(500) { false }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(setOf(101, 102, 103), user.phrases)

        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.END)
        // Moving the looper clock 5 seconds on lets the undo window lapse, after which phrase 102
        // is deleted on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(AppDriver.waitFor { user.phrases == setOf(101, 103) })
    }

    @Test
    fun phraseListEmptyAndErrorWithRetry() {
        val user = signedIn("nophrases@vivid.test")
        val main = AppDriver.launch() as MainActivity
        main.findViewById<View>(R.id.clMenuPhraseList).performClick()
        // An account with no phrases shows the empty-list text.
        assertTrue(AppDriver.waitFor { visible(main, R.id.tvPhrasesEmptyList) })

        user.phrases.add(101)
        backend.offline = true
        main.findViewById<View>(R.id.clMenuPhraseList).performClick()
        // Reopening while offline offers Retry, and the empty text stays until data arrives.
        assertTrue(AppDriver.waitFor { AppDriver.findText(main.window.decorView, "Retry") != null })
        assertTrue(visible(main, R.id.tvPhrasesEmptyList))
        backend.offline = false
        AppDriver.findText(main.window.decorView, "Retry")!!.performClick()
        val list = main.findViewById<RecyclerView>(R.id.rvPhraseList)
        // After Retry the single phrase appears and the progress bar hides.
        assertTrue(AppDriver.waitFor { list.adapter?.itemCount == 1 && !visible(main, R.id.progressLoadingPhrases) })
        assertFalse(visible(main, R.id.tvPhrasesEmptyList))
    }

    @Test
    fun inviteSharesTextOrToastsWithoutApp() {
        signedIn("invite@vivid.test")
        val main = AppDriver.launch() as MainActivity
        main.findViewById<View>(R.id.clMenuInvite).performClick()
        // Invite starts a chooser that wraps a share intent carrying the invite text.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(main.getString(R.string.invite_text), share.getStringExtra(Intent.EXTRA_TEXT))

        // checkActivities(true) makes starts with no matching app fail, which the app reports with
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        main.findViewById<View>(R.id.clMenuInvite).performClick()
        assertEquals(main.getString(R.string.invite_error_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ourTeamAndMyStoryScreensGoUp() {
        signedIn("team@vivid.test")
        val main = AppDriver.launch() as MainActivity
        main.findViewById<View>(R.id.clMenuOurTeam).performClick()
        val team = AppDriver.next(main)!!
        assertTrue(team is OurTeamActivity)
        assertEquals("Our team", (team as OurTeamActivity).supportActionBar?.title)
        // Home in the action bar finishes the screen.
        shadowOf(team).clickMenuItem(android.R.id.home)
        assertTrue(team.isFinishing)

        val story = Robolectric.buildActivity(MyStoryActivity::class.java).setup().get()
        assertEquals("My story", story.supportActionBar?.title)
        shadowOf(story).clickMenuItem(android.R.id.home)
        assertTrue(story.isFinishing)
    }
}
