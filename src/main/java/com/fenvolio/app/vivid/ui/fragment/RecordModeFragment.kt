/*
 * Drives a record-and-compare screen for one phrase at a time: it shows the current phrase's two
 * subtitle texts from the shared player model, records the microphone into a file for that phrase,
 * and plays the file back. It talks to the player through EventBus messages such as pause, seek
 * and phrase navigation, and learns of phrase changes through the model's timeStamp LiveData. At
 * most one MediaRecorder and one MediaPlayer are held, each released and nulled before a new one
 * is built. isRecord decides whether Stop and onStop end a recording or a playback. A Handler tick
 * updates a seconds counter shown as mm:ss.
 */
package com.fenvolio.app.vivid.ui.fragment

import android.arch.lifecycle.Observer
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.TimeStamp
import com.fenvolio.app.vivid.ui.activity.PlayerActivity
import com.fenvolio.app.vivid.ui.activity.PlayerEvent
import com.fenvolio.app.vivid.ui.activity.PlayerSeekEvent

import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone

import kotlinx.android.synthetic.main.fragment_record_mode.*

import org.greenrobot.eventbus.EventBus.getDefault
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode.MAIN
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.sdk25.coroutines.onClick

class RecordModeFragment : Fragment() {

    /**
     * Read from PlayerActivity when the fragment is constructed; it must be non-null by
     * onActivityCreated, where several !! dereference it.
     */
    private var model = PlayerActivity.model
    private var isRecord = false
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Seconds shown on tvRecordModeTimer: zeroed before a recording, set to the prepared file's
     * length before playback.
     */
    private var timer = 0
    private var lastPosition = 0

    private val timerHandler = Handler()

    /**
     * Each run reschedules itself through nextTimerPosition, so one postDelayed starts a 1 s tick
     * that repeats until stopTimer removes it.
     */
    private val timerRunnable = Runnable {
        nextTimerPosition()
    }

    // Formats durations, so in UTC: a local zone such as +05:30 would shift the minutes.
    private val timerFormat = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }


    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater!!.inflate(R.layout.fragment_record_mode, container, false)
    }

    /**
     * Runs from onActivityCreated and on every timeStamp change. If the model reports a recording
     * for the current phrase, the player is prepared so its length shows and Play is offered;
     * otherwise the counter clears and only Record is offered.
     */
    private fun setPhraseStamp(phraseStamp: TimeStamp) {
        phraseStamp.apply {
            tvEnglishSubtitles.text = englishText
            tvTranslateSubtitles.text = translateText
            tvRecordModePhrasesCount.text = model?.subState
            if (model!!.isCurrentRecordPhrase()) {
                uiSetPlayButton()
                prepareCurrentAudio()
            } else {
                resetTimer()
                uiSetRecordButton()
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setPhraseStamp(model!!.getCurrentStamp())

        model?.isRecordMode = true

        tvRecordModePhrasesCount.text = model?.subState
        if (model!!.isCurrentRecordPhrase()) {
            uiSetPlayButton()
        } else {
            uiSetRecordButton()
        }

        // Each non-null position is posted multiplied by 1000, so 12 becomes
        // PlayerSeekEvent(12000); null emissions are skipped.
        model?.switchPositionForRepeat()
                ?.observe(this, Observer { position ->
                    if (position != null) {
                        getDefault().post(PlayerSeekEvent(position * 1000))
                    }
                })

        model?.timeStamp
                ?.observe(this, Observer { timeStamp ->
                    timeStamp?.let { setPhraseStamp(it) }
                })

        // Record and Repeat share startRecord, which deletes any earlier take for the phrase
        // before recording again.
        btRecordModeRecord.onClick {
            startRecord()
        }
        btRecordModeRepeatRecord.onClick {
            startRecord()
        }

        // The player is asked to pause before the recording is played.
        btRecordModePlay.onClick {
            getDefault().post(PlayerEvent("pause"))
            startPlay()
        }

        // Stop is only visible while busy, and isRecord picks which action it ends.
        btRecordModeStop.onClick {
            if (isRecord) stopRecord()
            else stopPlay()
        }

        btRecordModeBackStamp.onClick {
            getDefault().post(PlayerEvent("backPhrase"))
        }
        btRecordModeNextStamp.onClick {
            getDefault().post(PlayerEvent("nextPhrase"))
        }

        btExitRecording.onClick {
            getDefault().post(PlayerEvent("playerMode"))
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts only from onStart to onStop, so onMessageEvent is only delivered in
        // that span.
        getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        getDefault().unregister(this)
        // Leaving the screen ends a recording, saving it, or ends playback and re-prepares the
        // file.
        if (isRecord) {
            stopRecord()
        } else stopPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player prepared by the last stopPlay() is held until the fragment goes.
        mediaPlayer?.release()
        mediaPlayer = null
    }


    /**
     * Delivered on the main thread; only "firstLoaded" is handled, by answering with a "pause"
     * request.
     */
    @Subscribe(threadMode = MAIN)
    fun onMessageEvent(event: PlayerEvent) {
        when (event.message) {
            "firstLoaded" -> {
                getDefault().post(PlayerEvent("pause"))
            }
        }
    }

    /**
     * While recording or playing, only Stop is visible, so no phrase change or new take can start
     * midway.
     */
    private fun uiSetStopButton() {
        btRecordModeRecord.visibility = View.INVISIBLE
        btRecordModePlay.visibility = View.INVISIBLE
        btRecordModeStop.visibility = View.VISIBLE
        btRecordModeRepeatRecord.visibility = View.INVISIBLE
        btRecordModeBackStamp.visibility = View.INVISIBLE
        btRecordModeNextStamp.visibility = View.INVISIBLE
    }

    private fun uiSetRecordButton() {
        btRecordModeRecord.visibility = View.VISIBLE
        btRecordModePlay.visibility = View.INVISIBLE
        btRecordModeStop.visibility = View.INVISIBLE
        btRecordModeRepeatRecord.visibility = View.INVISIBLE
        btRecordModeBackStamp.visibility = View.VISIBLE
        btRecordModeNextStamp.visibility = View.VISIBLE
    }

    private fun uiSetPlayButton() {
        btRecordModeRecord.visibility = View.INVISIBLE
        btRecordModePlay.visibility = View.VISIBLE
        btRecordModeStop.visibility = View.INVISIBLE
        btRecordModeRepeatRecord.visibility = View.VISIBLE
        btRecordModeBackStamp.visibility = View.VISIBLE
        btRecordModeNextStamp.visibility = View.VISIBLE

    }

    /**
     * Order matters: the old recorder is released and the old file deleted, then source, format,
     * encoder and output are set before prepare and start. If any step throws, isRecord returns to
     * false, so a later Stop takes the playback path.
     */
    private fun startRecord() {
        uiSetStopButton()
        val fileName = currentRecordPath()

        getDefault().post(PlayerEvent("pause"))

        try {
            isRecord = true

            if (mediaRecorder != null) {
                mediaRecorder?.release()
                mediaRecorder = null
            }

            val outFile = File(fileName)

            if (outFile.exists()) {
                outFile.delete()
            }

            mediaRecorder = MediaRecorder()

            mediaRecorder!!.run {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(fileName)
                // 60000 ms caps a take at one minute; the info listener then stops and saves it
                // the same way Stop does.
                setMaxDuration(60000)
                setOnInfoListener({ _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        toast("MEDIA_RECORDER_INFO_MAX_DURATION_REACHED")
                        stopRecord()
                    }
                })
                prepare()
                start()
            }
            // The counter starts at 0 and counts up once a second while isRecord holds.
            resetTimer()
            startTimer()
        } catch (e: Exception) {
            isRecord = false
            e.printStackTrace()
        }
    }

    private fun stopRecord() {
        uiSetPlayButton()
        if (mediaRecorder != null) {
            // The recorder is stopped before saving so the file is complete when the model records
            // it. Stopped before any audio came in, it throws and its file is no recording.
            try {
                mediaRecorder?.stop()
                model?.saveCurrentRecordPhrase()
            } catch (e: RuntimeException) {
                File(currentRecordPath()).delete()
            }
            mediaRecorder?.release()
            mediaRecorder = null
            isRecord = false
            stopTimer()
            prepareCurrentAudio()
        }
    }

    /**
     * Writing, deleting and reading all resolve this path at call time from the model's
     * currentRecordName, so they follow whatever phrase is current at that moment.
     */
    private fun currentRecordPath() = activity.baseContext.filesDir.toString() + "/" + model?.currentRecordName

    /**
     * Returns true when the current file loads. timer takes whole seconds of its length, so 7400
     * ms gives timer 7 and the label 00:07. A missing or unreadable file falls back to timer 0 and
     * the Record button.
     */
    private fun prepareCurrentAudio(): Boolean {
        val fileName = currentRecordPath()
        return try {
            if (mediaPlayer != null) {
                mediaPlayer?.release()
                mediaPlayer = null
            }

            mediaPlayer = MediaPlayer()

            mediaPlayer!!.run {
                setDataSource(fileName)
                prepare()
                // Finishing playback goes through stopPlay, which builds a fresh player so Play
                // works again.
                setOnCompletionListener { stopPlay() }
            }
            timer = mediaPlayer!!.duration / 1000
            tvRecordModeTimer.text = timerFormat.format(mediaPlayer!!.duration)
            true
        } catch (e: Exception) {
            resetTimer()
            uiSetRecordButton()
            false
        }
    }

    /**
     * Relies on a player left prepared by prepareCurrentAudio; a null one throws into the catch.
     */
    private fun startPlay() {

        uiSetStopButton()
        try {
            mediaPlayer!!.start()
            // The tick then counts down from the prepared length.
            startTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A stopped MediaPlayer cannot start again without being prepared, so a new one is built;
     * stopTimer zeroes the counter first, and preparing sets it back to the file's length.
     */
    private fun stopPlay() {
        uiSetPlayButton()
        if (mediaPlayer != null) mediaPlayer?.stop()

        stopTimer()
        prepareCurrentAudio()
    }

    // Counts up while recording and down to zero while playing back.
    private fun nextTimerPosition() {
        // A 3 s clip shows 00:02, 00:01, 00:00 and then holds at 00:00 until playback stops.
        if (isRecord) timer++
        else {
            if (timer > 0) timer--
        }
        tvRecordModeTimer.text = timerFormat.format(timer * 1000)
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    private fun startTimer() {
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    /**
     * resetTimer writes 00:00 first; removing the callback keeps a pending tick from changing it
     * afterwards.
     */
    private fun stopTimer() {
        resetTimer()
        timerHandler.removeCallbacks(timerRunnable)
    }

    /**
     * Only zeroes the value and label; any scheduled tick keeps running.
     */
    private fun resetTimer() {
        timer = 0
        tvRecordModeTimer.text = timerFormat.format(timer * 1000)
    }

}
