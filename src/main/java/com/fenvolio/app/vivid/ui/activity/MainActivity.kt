/*
 * Main screen with a navigation drawer that filters videos by skill rate and swaps the content
 * fragment. onCreate starts notifications, sends the user to the intro or sign-in screen when
 * needed, and otherwise shows BrowseFragment and wires every drawer item. Rate items post a
 * SwitchRateEvent over EventBus and record the rate in currentRate. The phrase-list item replaces
 * the fragment and sets currentRate to "none", which switchSkillList reads to decide whether to
 * highlight the skill header. setActiveMenuItem is the shared step that clears all highlights and
 * marks the chosen item; logout clears preferences, settles the app language and returns to
 * sign-in.
 */
package com.fenvolio.app.vivid.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.SwitchRateEvent
import com.fenvolio.app.vivid.notify.NotifyUtil
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.database.DatabaseHelper
import com.fenvolio.app.vivid.ui.fragment.BrowseFragment
import com.fenvolio.app.vivid.ui.fragment.PhraseListFragment
import com.fenvolio.app.vivid.util.LanguageUtil
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity() {
    /**
     * Last rate posted in a SwitchRateEvent, or "none" after the phrase list is chosen. It starts
     * at "all" to match the All item that onCreate highlights.
     */
    private var currentRate = "all"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs before the redirect checks, so it runs even when this activity finishes at once. It
        // is given the stored notification time.
        NotifyUtil.start(this, Preferences.prefObject.Notify().time)

        // finish() does not end onCreate, so each redirect returns: the rest of this method would
        // load the content, and its unauthorized answer would open sign-in over the redirect.
        if (Preferences.prefObject.Auth().isOpenIntroScreen) {
            val intent = Intent(baseContext, IntroActivity::class.java)
            startActivity(intent)
            finish()
            return
        } else {
            // An empty token is treated as signed out. This is only checked when the intro flag is
            // off, and lockIntroScreen is called before moving to sign-in.
            if (Preferences.prefObject.Auth().token == "") {
                Preferences.prefObject.Auth().lockIntroScreen()

                val intent = Intent(applicationContext, SignInActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
        }

        // Highlights All on every create, which matches the default currentRate. setActiveMenuItem
        // also sets the title to videos and closes the drawer if it is open.
        val layout = findViewById(R.id.clMenuAll) as ConstraintLayout
        val view = findViewById(R.id.tvTitleAll) as TextView
        setActiveMenuItem(layout, view)

        // The helper is set up with the application context and then dropped; only the init call
        // matters here.
        val db = DatabaseHelper()
        db.init(this.applicationContext)

        setSupportActionBar(findViewById(R.id.toolbarMain) as Toolbar)

        val mFragmentManager = this.supportFragmentManager
        // The fragment list is empty only on a fresh start. After a configuration change the
        // manager restores the old fragment, and adding another BrowseFragment would stack a
        // second one in the frame.
        if (mFragmentManager.fragments.size == 0) {
            val fragmentTransaction = mFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frameFragment, BrowseFragment())
            fragmentTransaction.commit()

            supportActionBar?.title = getString(R.string.videos)
        }

        // Links the drawer to the toolbar's home button; this needs the toolbar set as the action
        // bar first.
        val toggle = ActionBarDrawerToggle(
                this,
                findViewById(R.id.drawer_layout) as DrawerLayout,
                findViewById(R.id.toolbarMain) as Toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)

        (findViewById(R.id.drawer_layout) as DrawerLayout).addDrawerListener(toggle)
        // Matches the toggle icon to the drawer's current open or closed state, for example a
        // drawer that was restored open.
        toggle.syncState()

        (findViewById(R.id.clMenuSkillLevel) as ConstraintLayout).onClick { switchSkillList() }

        (findViewById(R.id.clMenuAll) as ConstraintLayout).onClick {
            val layout = findViewById(R.id.clMenuAll) as ConstraintLayout
            val view = findViewById(R.id.tvTitleAll) as TextView
            setActiveMenuItem(layout, view)

            // Each rate item follows the same order: highlight, post the rate string to EventBus
            // subscribers, then store it in currentRate for switchSkillList.
            EventBus.getDefault().post(SwitchRateEvent("all"))
            currentRate = "all"
        }

        (findViewById(R.id.clMenuNewbie) as ConstraintLayout).onClick {
            val layout = findViewById(R.id.clMenuNewbie) as ConstraintLayout
            val view = findViewById(R.id.tvTitleNewbie) as TextView
            setActiveMenuItem(layout, view)

            EventBus.getDefault().post(SwitchRateEvent("newbie"))
            currentRate = "newbie"
        }

        (findViewById(R.id.clMenuBeginner) as ConstraintLayout).onClick {
            val layout = findViewById(R.id.clMenuBeginner) as ConstraintLayout
            val view = findViewById(R.id.tvTitleBeginner) as TextView
            setActiveMenuItem(layout, view)

            EventBus.getDefault().post(SwitchRateEvent("beginner"))
            currentRate = "beginner"
        }

        (findViewById(R.id.clMenuIntermediate) as ConstraintLayout).onClick {
            val layout = findViewById(R.id.clMenuIntermediate) as ConstraintLayout
            val view = findViewById(R.id.tvTitleIntermediate) as TextView
            setActiveMenuItem(layout, view)

            EventBus.getDefault().post(SwitchRateEvent("intermediate"))
            currentRate = "intermediate"
        }

        (findViewById(R.id.clMenuAdvanced) as ConstraintLayout).onClick {
            val layout = findViewById(R.id.clMenuAdvanced) as ConstraintLayout
            val view = findViewById(R.id.tvTitleAdvanced) as TextView
            setActiveMenuItem(layout, view)

            EventBus.getDefault().post(SwitchRateEvent("advanced"))
            currentRate = "advanced"
        }

        (findViewById(R.id.clMenuPhraseList) as ConstraintLayout).onClick {
            // "none" means no rate item is active, so opening or closing the skill list no longer
            // recolors its header.
            currentRate = "none"
            val layout = findViewById(R.id.clMenuPhraseList) as ConstraintLayout
            val view = findViewById(R.id.tvTitlePhraseList) as TextView
            setActiveMenuItem(layout, view)

            val mPhraseListFragmentManager = supportFragmentManager
            val fragmentTransaction = mPhraseListFragmentManager.beginTransaction()
            // replace removes whatever fragment the frame holds, whether that is BrowseFragment or
            // an earlier PhraseListFragment.
            fragmentTransaction.replace(R.id.frameFragment, PhraseListFragment())
            fragmentTransaction.commit()

            // This must follow setActiveMenuItem, which sets the title to videos; the order lets
            // this title win.
            supportActionBar?.title = getString(R.string.title_phrase_list)
        }

        (findViewById(R.id.clMenuMyStory) as ConstraintLayout).onClick {
            val intent = Intent(this@MainActivity, PlayerActivity::class.java)
            // Passes the boolean extra "myStory" to PlayerActivity.
            intent.putExtra("myStory", true)
            startActivity(intent)
        }

        (findViewById(R.id.clMenuOurTeam) as ConstraintLayout).onClick {
            val intent = Intent(baseContext, OurTeamActivity::class.java)
            startActivity(intent)
        }

        (findViewById(R.id.clMenuInvite) as ConstraintLayout).onClick {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val textToSend = getString(R.string.invite_text)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, textToSend)

            // The chooser lists apps that accept plain-text ACTION_SEND. If no activity can be
            // started, the exception is caught and a toast is shown.
            try {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.invite_hint)))
            } catch (e: ActivityNotFoundException) {
                toast(R.string.invite_error_not_found)
            }
        }

        (findViewById(R.id.clMenuFeedback) as ConstraintLayout).onClick {
            val intent = Intent(baseContext, FeedbackActivity::class.java)
            startActivity(intent)
        }

        (findViewById(R.id.clMenuLogout) as ConstraintLayout).onClick {
            logout()
        }
    }

    /**
     * Back closes an open drawer first; only a closed drawer lets the default back handling run.
     */
    override fun onBackPressed() {
        if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()

        // Closes the drawer without animation while the activity is hidden, so it is already shut
        // when the user returns.
        if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated browse menu visible.
        menuInflater.inflate(R.menu.browse, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent(baseContext, SettingsActivity::class.java)
                startActivity(intent)

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Asks for confirmation. The no button has an empty handler, so it only dismisses the dialog.
     */
    private fun logout() {
        val message = getString(R.string.warning_logout)
        alert(message, getString(R.string.title_logout)) {
            positiveButton(android.R.string.yes) {
                Preferences.prefObject.logout()

                //<editor-fold desc="Language work with preferences">
                val pref = Preferences.prefObject.Language()
                // Keeps the device language if LanguageUtil lists it and falls back to "en"
                // otherwise. For example, if the device uses "de" and "de" is not in the list,
                // pref becomes "en", which differs from "de", so setAppLanguage runs. If the
                // device language is listed, the two match and no switch happens.
                val currentLang = resources.configuration.locale.language
                val languagesAlias = LanguageUtil.aliasesArray.toList()

                if (languagesAlias.contains(currentLang)) {
                    pref.language = currentLang
                } else {
                    pref.language = "en"
                }

                if (pref.language != currentLang) {
                    LanguageUtil.setAppLanguage(pref.language, this@MainActivity)
                }
                //</editor-fold>

                val i = packageManager.getLaunchIntentForPackage(packageName)
                // Restarts the app's launch activity with CLEAR_TOP, then starts SignInActivity
                // above it and finishes this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)

                val intent = Intent(applicationContext, SignInActivity::class.java)
                startActivity(intent)
                finish()
            }

            negativeButton(android.R.string.no) { }
        }.show()
    }

    /**
     * Shows or hides the skill-rate list. The arrow is at 0 degrees when expanded and 180 when
     * collapsed. The skill header is only recolored while a rate is active.
     */
    private fun switchSkillList() {
        if ((findViewById(R.id.llSkillList) as LinearLayout).visibility == View.GONE) {
            (findViewById(R.id.ivSwitchSkillList) as ImageView).rotation = 0f
            (findViewById(R.id.llSkillList) as LinearLayout).visibility = View.VISIBLE

            // Expanded: the chosen rate item is visible again, so the header goes back to normal
            // colors.
            if (currentRate != "none") {
                (findViewById(R.id.clMenuSkillLevel) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
                (findViewById(R.id.tvTitleSkillLevel) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))
            }
        } else {
            (findViewById(R.id.ivSwitchSkillList) as ImageView).rotation = 180f
            (findViewById(R.id.llSkillList) as LinearLayout).visibility = View.GONE

            // Collapsed: the active rate item is hidden, so the header takes the highlight in its
            // place.
            if (currentRate != "none") {
                (findViewById(R.id.clMenuSkillLevel) as ConstraintLayout).setBackgroundResource(R.color.colorAccent)
                (findViewById(R.id.tvTitleSkillLevel) as TextView).setTextColor(resources.getColor(R.color.background_material_light))
            }
        }
    }

    /**
     * Resets every listed item to the default background. Skill and rate items get dark text;
     * phrase list, my story and feedback get primary-dark text. Then it marks the given item.
     * Every caller here relies on isCloseDrawer defaulting to true. The title is reset to videos
     * on each call.
     */
    private fun setActiveMenuItem(activeLayout: ConstraintLayout, activeTextView: TextView, isCloseDrawer: Boolean = true) {
        supportActionBar?.title = getString(R.string.videos)

        (findViewById(R.id.clMenuSkillLevel) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleSkillLevel) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuAll) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleAll) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuNewbie) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleNewbie) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuBeginner) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleBeginner) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuIntermediate) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleIntermediate) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuAdvanced) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleAdvanced) as TextView).setTextColor(resources.getColor(R.color.cardview_dark_background))

        (findViewById(R.id.clMenuPhraseList) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitlePhraseList) as TextView).setTextColor(resources.getColor(R.color.colorPrimaryDark))

        (findViewById(R.id.clMenuMyStory) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleMyStory) as TextView).setTextColor(resources.getColor(R.color.colorPrimaryDark))

        (findViewById(R.id.clMenuFeedback) as ConstraintLayout).setBackgroundResource(R.color.colorBackground)
        (findViewById(R.id.tvTitleFeedback) as TextView).setTextColor(resources.getColor(R.color.colorPrimaryDark))

        // The active colors are applied after the reset, so they override it for the chosen item.
        activeLayout.setBackgroundResource(R.color.colorAccent)
        activeTextView.setTextColor(resources.getColor(R.color.background_material_light))

        // When true, the drawer is closed only if it is open, so a selection made in the drawer
        // also dismisses it.
        if (isCloseDrawer) {
            if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
                (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
            }
        }
    }
}
