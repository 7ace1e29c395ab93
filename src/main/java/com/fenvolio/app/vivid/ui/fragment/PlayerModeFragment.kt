/*
 * Shows the playback controls and subtitles for one phrase of a video, turning taps into EventBus
 * PlayerEvent and PlayerSeekEvent messages and mirroring PlayerViewModel LiveData back into the
 * views. The view model is read once from PlayerActivity.model when the fragment is built.
 * onActivityCreated dereferences it with !!, so it has to be set by then. All observers and click
 * listeners are wired in onActivityCreated, once the view exists. EventBus registration lasts from
 * onStart to onStop, so player state messages switch the play and pause buttons only in that
 * window. The English line is split into words, and each word becomes a clickable span that posts
 * a TtsEvent.
 */
package com.fenvolio.app.vivid.ui.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.SubtitlesMode
import com.fenvolio.app.vivid.data.TimeStamp
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.ui.activity.PlayerActivity
import com.fenvolio.app.vivid.ui.activity.PlayerEvent
import com.fenvolio.app.vivid.ui.activity.PlayerSeekEvent
import com.fenvolio.app.vivid.ui.activity.TtsEvent
import com.fenvolio.app.vivid.viewmodel.PlayerViewModel

import java.text.BreakIterator
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.uiThread

import timber.log.Timber

class PlayerModeFragment : Fragment() {
    /**
     * Captured at construction, so a later reassignment of PlayerActivity.model is not seen by
     * this fragment.
     */
    private var model: PlayerViewModel? = PlayerActivity.model

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater!!.inflate(
            R.layout.fragment_player_mode,
            container, false
        )

    /**
     * Throws whenever the fragment currently has no view, before onCreateView or after the view is
     * destroyed.
     */
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment has no view")

    /**
     * The English line is rebuilt with per-word spans through init, while the translation is set
     * as plain text.
     */
    private fun setPhraseStamp(phraseStamp: TimeStamp) {
        init(phraseStamp.englishText)
        requireView().findViewById<TextView>(R.id.tvTranslateSubtitles).text =
            phraseStamp.translateText
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Showing this screen always leaves record mode off in the shared model.
        model?.isRecordMode = false
        // Fills both subtitle lines at once, without waiting for a timeStamp emission.
        setPhraseStamp(model!!.getCurrentStamp())

        // Sets the repeat icon from the model flag, so a recreated fragment shows the current
        // state.
        if (model!!.isRepeatTimeStamp) {
            requireView().findViewById<ImageView>(R.id.btRepeatTimeStamp).setImageResource(R.drawable.image_video_repeat_active)
        } else {
            requireView().findViewById<ImageView>(R.id.btRepeatTimeStamp).setImageResource(R.drawable.image_video_repeat)
        }

        // Every emission shows a toast as well as setting visibility. INVISIBLE keeps the views'
        // space, so the layout does not shift when subtitles are hidden.
        model?.subtitlesMode?.observe(this, Observer {
            when (it) {
                SubtitlesMode.ALL_SUBTITLES -> {
                    toast(getString(R.string.subtitles_all))
                    requireView().findViewById<TextView>(R.id.tvEnglishSubtitles).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTranslateSubtitles).visibility = View.VISIBLE
                }
                SubtitlesMode.ONLY_ENGLISH_SUBTITLES -> {
                    toast(getString(R.string.subtitles_only_english))
                    requireView().findViewById<TextView>(R.id.tvEnglishSubtitles).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTranslateSubtitles).visibility = View.INVISIBLE
                }
                SubtitlesMode.HIDE_SUBTITLES -> {
                    toast(getString(R.string.subtitles_hide))
                    requireView().findViewById<TextView>(R.id.tvEnglishSubtitles).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.tvTranslateSubtitles).visibility = View.INVISIBLE
                }
            }
        })

        model?.seekbarDuration?.observe(this, Observer<Int> { duration ->
            if (duration != null) {
                // The max is written only while it is still 0, so the first non-null duration wins
                // and later ones are ignored. For example, a duration of 120 gives a range of 0 to
                // 119.
                if (requireView().findViewById<SeekBar>(R.id.seekBarVideoNavigation).max == 0) {
                    requireView().findViewById<SeekBar>(R.id.seekBarVideoNavigation).max = duration - 1
                }
            }
        })

        model?.seekbarPosition?.observe(this, Observer<Int> { position ->
            if (position != null) {
                // Programmatic progress changes also reach
                // SeekBarChangeListener.onProgressChanged, which stores them.
                requireView().findViewById<SeekBar>(R.id.seekBarVideoNavigation).progress = position
            }
        })

        // The emitted value is scaled by 1000 before posting, the same scaling the seekbar
        // listener uses. For example, 42 is posted as 42000.
        model?.switchPositionForRepeat()?.observe(this, Observer {
            if (it != null) {
                EventBus.getDefault().post(PlayerSeekEvent(it * 1000))
            }
        })

        // Each new stamp replaces both subtitle lines.
        model?.timeStamp?.observe(this, Observer {
            if (it != null) {
                setPhraseStamp(it)
            }
        })

        // Buttons only post string commands, and the subscriber acts on them only if the strings
        // match its handlers exactly.
        requireView().findViewById<ImageView>(R.id.btRecordNow).onClick {
            EventBus.getDefault().post(PlayerEvent("recordMode"))
        }

        // Play swaps the buttons at once, while Pause leaves them alone until an "onPaused" or
        // "onStopped" message arrives.
        requireView().findViewById<ImageView>(R.id.btPlay).onClick {
            EventBus.getDefault().post(PlayerEvent("play"))
            requireView().findViewById<ImageView>(R.id.btPlay).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.btPause).visibility = View.VISIBLE
        }

        requireView().findViewById<ImageView>(R.id.btPause).onClick {
            EventBus.getDefault().post(PlayerEvent("pause"))
        }

        requireView().findViewById<ImageView>(R.id.btBackStamp).onClick {
            EventBus.getDefault().post(PlayerEvent("backPhrase"))
        }

        requireView().findViewById<ImageView>(R.id.btNextStamp).onClick {
            EventBus.getDefault().post(PlayerEvent("nextPhrase"))
        }

        requireView().findViewById<ImageView>(R.id.btSubtitles).onClick {
            // This changes subtitlesMode, and the subtitlesMode observer above updates the views
            // and shows the toast.
            model?.switchSubtitlesMode()
        }

        requireView().findViewById<ImageView>(R.id.btSavePhrase).onClick {
            // The server call runs off the main thread, and the current stamp is read at the
            // moment the tap is handled.
            doAsync {
                val currentStamp = model?.getCurrentStamp()

                val serverApi = ServerApi.apiObject
                val user = serverApi.User()

                user.savePhrase(currentStamp!!.id)

                // The toast must run on the main thread, so it is posted back through uiThread.
                uiThread {
                    toast(String.format(getString(R.string.phrase_x_saved), currentStamp.englishText))
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.btRepeatTimeStamp).onClick {
            // The model flag and the icon are changed together so they stay in step.
            if (model!!.isRepeatTimeStamp) {
                model?.isRepeatTimeStamp = false
                requireView().findViewById<ImageView>(R.id.btRepeatTimeStamp).setImageResource(R.drawable.image_video_repeat)
                toast(getString(R.string.repeat_phrase_off))
            } else {
                model?.isRepeatTimeStamp = true
                requireView().findViewById<ImageView>(R.id.btRepeatTimeStamp).setImageResource(R.drawable.image_video_repeat_active)
                toast(getString(R.string.repeat_phrase_on))
            }
        }

        requireView().findViewById<Button>(R.id.btSendTranscripts).onClick {
            doAsync {
                try {
                    val videoId = model?.videoId
                    // With no videoId, nothing is sent and no toast is shown.
                    if (videoId != null) {
                        val serverApi = ServerApi.apiObject
                        val user = serverApi.User()

                        user.sendTranscripts(videoId)

                        uiThread {
                            toast(getString(R.string.send_transcripts_on_email) + " " + Preferences.prefObject.Email().email)
                        }
                    }
                } catch (e: NotNetworkServerException) {
                    uiThread {
                        toast(getString(R.string.error_no_internet_connection))
                    }
                } catch (e: Exception) {
                    uiThread {
                        toast(getString(R.string.error_unknown))
                    }
                }
            }
        }

        // A tap on the empty area posts a toggle command, and the icons follow once the player
        // reports its new state.
        requireView().findViewById<FrameLayout>(R.id.frameFreeSpace).onClick {
            EventBus.getDefault().post(PlayerEvent("playOrPause"))
        }

        requireView().findViewById<SeekBar>(R.id.seekBarVideoNavigation).setOnSeekBarChangeListener(SeekBarChangeListener())
    }

    /**
     * Remembers the latest progress and seeks only when the finger lifts, so dragging does not
     * post a seek for every step.
     */
    private inner class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
        private var position = 0

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Stores both user and programmatic changes, so a release seeks to whatever value was
            // set last.
            position = progress
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Seekbar progress is relative to the video's begin time
            val newPosition = position + model!!.beginTime
            // For example, progress 30 with beginTime 100 gives 130, which is posted as 130000.
            EventBus.getDefault().post(PlayerSeekEvent(newPosition * 1000))
            // The model receives the unscaled absolute position, not the multiplied value.
            model!!.parsePosition(newPosition)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so the subscriber never touches views while the
        // fragment is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN mode runs the handler on the UI thread, which the view changes here need. Any message
     * not listed below is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PlayerEvent) {
        when (event.message) {
            "firstLoaded" -> {
                // Запускать проигрывание после начальной загрузки видео
                EventBus.getDefault().post(PlayerEvent("play"))
            }
            "onStopped" -> {
                requireView().findViewById<ImageView>(R.id.btPlay).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.btPause).visibility = View.INVISIBLE
            }
            "onPlaying" -> {
                requireView().findViewById<ImageView>(R.id.btPlay).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.btPause).visibility = View.VISIBLE
            }
            "onPaused" -> {
                requireView().findViewById<ImageView>(R.id.btPlay).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.btPause).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * requireActivity throws if the fragment is not attached. The toast is shown centered rather
     * than in its default position.
     */
    fun toast(text: String) {
        val toastView = Toast.makeText(requireActivity().baseContext, text, Toast.LENGTH_SHORT)
        toastView.setGravity(Gravity.CENTER, 0, 0)
        toastView.show()
    }

    private fun init(text: String) {
        // Trims every character up to and including space, which covers control characters as well
        // as blanks.
        val definition = text.trim { it <= ' ' }

        val definitionView = requireView().findViewById<TextView>(R.id.tvEnglishSubtitles)

        // Without LinkMovementMethod, taps on a ClickableSpan are not dispatched to its onClick.
        definitionView.movementMethod = LinkMovementMethod.getInstance()
        // The SPANNABLE buffer type makes the stored text a Spannable, which the cast below
        // depends on.
        definitionView.setText(definition, TextView.BufferType.SPANNABLE)

        val spans = definitionView.text as Spannable
        // Consecutive word boundaries enclose words, spaces and punctuation alike. For example,
        // "Hi, you" splits into "Hi", ",", " " and "you", and only "Hi" and "you" get spans. Empty
        // text gives first() 0 and next() DONE, so the loop never runs.
        val iterator = BreakIterator.getWordInstance(Locale.US)
        iterator.setText(definition)
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val possibleWord = definition.substring(start, end)
            // The segment is never empty because end is always past start, so indexing at 0 is
            // valid.
            if (Character.isLetterOrDigit(possibleWord[0])) {
                val clickSpan = getClickableSpan(possibleWord)
                spans.setSpan(
                    clickSpan, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            start = end
            end = iterator.next()
        }
    }

    /**
     * Each span keeps its own word. Because updateDrawState only calls super, the default link
     * color and underline apply.
     */
    private fun getClickableSpan(strWord: String): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                Timber.d("tapped on: %s", strWord)
                EventBus.getDefault().post(TtsEvent(strWord))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
            }
        }
    }
}
