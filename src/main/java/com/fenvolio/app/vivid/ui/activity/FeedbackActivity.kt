/*
 * Screen where the user writes feedback and sends it through FeedbackViewModel, started either by
 * the button or by the keyboard's Go action. Both paths go through submit. After that the screen
 * only reacts to values posted on model.status. WAITING swaps the button for a progress bar.
 * Failure states bring the button back and show a toast. Success thanks the user and leaves the
 * screen.
 */
package com.fenvolio.app.vivid.ui.activity

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.viewmodel.FeedbackViewModel

import kotlinx.android.synthetic.main.activity_feedback.*

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast

class FeedbackActivity: AppCompatActivity(), TextView.OnEditorActionListener {

    /**
     * Created as a plain field, so every new activity instance gets a fresh model.
     */
    private val model = FeedbackViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setSupportActionBar(toolbarFeedback as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        model.status.observe(this, Observer<NetworkStatusData> {
            when (it) {
                NetworkStatusData.SERVER_ERROR -> error("Server error, try later")
                NetworkStatusData.NOT_NETWORK -> error("No internet connection")
                NetworkStatusData.SUCESS -> { toast("Thanks for feedback! :D"); onBackPressed() }
                NetworkStatusData.WAITING -> {
                    // INVISIBLE keeps the button's layout space and blocks repeat taps until a
                    // failure state restores it.
                    btFeedbackSubmit.visibility = View.INVISIBLE
                    progressBarSendFeedback.visibility = View.VISIBLE
                }
                NetworkStatusData.TEXT_IS_EMPTY -> error("Please, write a feedback")
            }
        })
        btFeedbackSubmit.onClick { submit() }
        etFeedback.setOnEditorActionListener(this)
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Closes the soft keyboard, then submits. Returning true marks Go as handled, and any
        // other action returns false.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
            submit()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> { onBackPressed(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The member function takes precedence over Kotlin's stdlib error, so the observer's calls
     * show a toast instead of throwing. It undoes the WAITING layout so the user can retry.
     */
    private fun error(text: String) {
        btFeedbackSubmit.visibility = View.VISIBLE
        progressBarSendFeedback.visibility = View.INVISIBLE
        toast(text)
    }

    /**
     * Sends the text untrimmed and unchecked; the observer prompts if the model posts
     * TEXT_IS_EMPTY.
     */
    private fun submit() {
        val text = etFeedback.text.toString()
        model.send(text)
    }
}
