/*
 * Shows a two-page intro pager and then hands off to sign-in. The activity fills a ViewPager with
 * PlaceholderFragment pages through SectionsPagerAdapter. It also observes changeScreen on a
 * shared IntroViewModel and moves the pager to each index that LiveData emits. Each page's Next
 * button calls nextScreen on that same model. The last page's Finish button locks the intro in
 * Preferences, starts SignInActivity and closes this activity.
 */
package com.fenvolio.app.vivid.ui.activity

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.viewmodel.IntroViewModel

import org.jetbrains.anko.sdk25.coroutines.onClick

import timber.log.Timber

class IntroActivity : AppCompatActivity() {

    private var sectionsPagerAdapter: SectionsPagerAdapter? = null

    /**
     * This is the number of pages. getItem gives the last position, countScreen-1, the second
     * background and the last-screen flag.
     */
    private val countScreen = 2

    companion object {
        /**
         * The model is held in the companion object, so the activity and every PlaceholderFragment
         * share one instance, and it outlives any single activity instance.
         */
        private var model = IntroViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On Lollipop and later, the layout extends under the status bar, and LAYOUT_STABLE keeps
        // the insets from shifting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        setContentView(R.layout.activity_intro)

        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.container).adapter = sectionsPagerAdapter

        // The observer is tied to this activity's lifecycle. Null values are skipped, and any
        // other value is used directly as the page index.
        model.changeScreen.observe(this, Observer {     // intro viewModel
            Timber.d("test screen #%d", it)
            if (it != null) {
                findViewById<ViewPager>(R.id.container).currentItem = it
            }
        })
    }


    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            Timber.d(position.toString())
            // Position 0 passes 0 < 1 and gets background1 with section 1. Position 1 fails the
            // test and gets background2, section 2 and the last-screen flag.
            return  if (position < countScreen-1) {
                PlaceholderFragment.newInstance(R.drawable.image_intro_background1, position + 1)
            }
            else {
                PlaceholderFragment.newInstance(R.drawable.image_intro_background2, position + 1, true)
            }
        }

        override fun getCount(): Int {
            return countScreen
        }
    }

    class PlaceholderFragment : Fragment() {

        /**
         * onCreateView sets this flag and onActivityCreated reads it, so the view must be created
         * first.
         */
        private var isLastScreen = false

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_intro, container, false)

            if (arguments != null) {
                rootView.findViewById<ImageView>(R.id.ivIntroBackground).setImageResource(arguments!!.getInt("background"))
                // Any section number other than 1 or 2 leaves the text empty.
                rootView.findViewById<TextView>(R.id.tvIntroText).text = when (arguments!!.getInt("section_number")) {
                    1 -> getString(R.string.intro_text_1)
                    2 -> getString(R.string.intro_text_2)
                    else -> ""
                }

                if (arguments!!.getBoolean("is_last_screen")) {
                   isLastScreen = true
                }
            }

            return rootView
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            // The last page swaps Next for Finish. Other pages only make Next visible, so Finish
            // keeps whatever visibility the layout gives it.
            if (isLastScreen) {
                view!!.findViewById<Button>(R.id.btIntroNext).visibility = View.INVISIBLE
                view!!.findViewById<Button>(R.id.btIntroFinish).visibility = View.VISIBLE
            }
            else {
                view!!.findViewById<Button>(R.id.btIntroNext).visibility = View.VISIBLE
            }

            view!!.findViewById<Button>(R.id.btIntroNext).onClick {
                model.nextScreen()
            }
            view!!.findViewById<Button>(R.id.btIntroFinish).onClick {
                // The intro is locked before sign-in starts. Finishing the activity keeps Back
                // from returning to the intro.
                Preferences.prefObject.Auth().lockIntroScreen()
                if (activity != null) {
                    val intent = Intent(activity?.baseContext, SignInActivity::class.java)
                    startActivity(intent)
                    activity?.finish()
                }
            }
            
        }

        companion object {
            /**
             * The values go into the arguments Bundle rather than fields, so a fragment the
             * framework recreates still has them.
             */
            fun newInstance(background: Int, sectionNumber: Int, isLastScreen: Boolean = false): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt("background", background)
                args.putInt("section_number", sectionNumber)
                args.putBoolean("is_last_screen", isLastScreen)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
