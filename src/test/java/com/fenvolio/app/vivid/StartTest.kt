/*
 * Drives a first launch through the two intro pages to sign-in, then launches again and expects
 * sign-in straight away. The intro must therefore be skipped on every later launch once its finish
 * button has been pressed.
 */
package com.fenvolio.app.vivid

import android.support.v4.view.ViewPager
import android.widget.Button
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.ui.activity.IntroActivity
import com.fenvolio.app.vivid.ui.activity.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val app = AppRule()

    @Test
    fun freshInstallShowsIntroThenSignInAndNeverIntroAgain() {
        val intro = AppDriver.launch()
        assertTrue(intro is IntroActivity)
        assertEquals("en", Preferences.prefObject.Language().language)
        val pager = intro.findViewById<ViewPager>(R.id.container)
        assertEquals(0, pager.currentItem)

        // The pager has not scrolled yet, so its first child is page one; the wait lets the page
        // change finish before the current item is checked.
        pager.getChildAt(0).findViewById<Button>(R.id.btIntroNext).performClick()
        AppDriver.waitFor { pager.currentItem == 1 }
        assertEquals(1, pager.currentItem)

        // Once the pager has scrolled, its child order need not match the page order, so page two
        // is found as the child whose finish button is shown.
        val page2 = (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<Button>(R.id.btIntroFinish).visibility == android.view.View.VISIBLE }
        page2.findViewById<Button>(R.id.btIntroFinish).performClick()
        assertTrue(intro.isFinishing)
        assertTrue(AppDriver.settle(intro) is SignInActivity)

        // A second launch, as from the launcher, must now skip the intro and open sign-in.
        assertTrue(AppDriver.launch() is SignInActivity)
    }
}
