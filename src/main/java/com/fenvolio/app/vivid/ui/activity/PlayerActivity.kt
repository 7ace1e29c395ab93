/*
 * Shows one clip. It builds a PlayerViewModel either from intent extras or from the server's
 * story, which is fetched on a background thread. Once the model reports SUCCESS, it puts the
 * phrase fragment and a YouTube player fragment on screen. While the video plays, a Handler polls
 * the position every 200 ms and feeds it to the model, and it stops and rewinds at endTime.
 * Commands arrive over EventBus as PlayerEvent, PlayerSeekEvent and TtsEvent, and player states go
 * back out as PlayerEvent. Both directions therefore work only between onStart and onStop. The
 * companion model must be set before the fragments are added.
 */
package com.fenvolio.app.vivid.ui.activity

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.ui.fragment.PlayerModeFragment
import com.fenvolio.app.vivid.ui.fragment.RecordModeFragment
import com.fenvolio.app.vivid.util.MyTextToSpeechUtil
import com.fenvolio.app.vivid.viewmodel.LoadStatusData
import com.fenvolio.app.vivid.viewmodel.PlayerViewModel
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Plays a clip (extras cue, videoId, beginTime, endTime; or myStory = true for the server's story)
 * from beginTime, with the phrase fragments below it. Times are in seconds.
 */
class PlayerActivity : AppCompatActivity(), YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    companion object {
        /**
         * The model of the clip on screen; the fragments read it when they are created.
         */
        var model: PlayerViewModel? = null
    }

    private var player: YouTubePlayer? = null
    private var tts: MyTextToSpeechUtil? = null
    private val positionHandler = Handler()
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending poll before a new
     * one is posted.
     */
    private val positionRunnable = Runnable { followPosition() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        tts = MyTextToSpeechUtil(this)

        // The story is loaded with begin and end both 0. It cues from the start, and since 0 is
        // not above 0, followPosition applies no end limit.
        if (intent.getBooleanExtra("myStory", false)) {
            doAsync {
                try {
                    val story = ServerApi.apiObject.VideoContent().myStory()
                    uiThread { load(story.id, story.cue, 0, 0) }
                } catch (e: NotNetworkServerException) {
                    uiThread { showError(R.string.error_no_internet_connection) }
                } catch (e: Exception) {
                    uiThread { showError(R.string.error_server) }
                }
            }
        } else {
            // Missing extras fall back to 0 and an empty cue. With endTime 0 the clip runs to the
            // video's end, which onVideoEnded handles.
            load(intent.getIntExtra("videoId", 0), intent.getStringExtra("cue") ?: "",
                    intent.getIntExtra("beginTime", 0), intent.getIntExtra("endTime", 0))
        }
    }

    private fun load(videoId: Int, cue: String, beginTime: Int, endTime: Int) {
        val newModel = PlayerViewModel(videoId, cue, beginTime, endTime)
        // The model is published before loadData, so the fragments created on SUCCESS find it.
        model = newModel
        // The activity is the lifecycle owner, so updates stop once it is destroyed. Any status
        // other than the three listed leaves the screen unchanged.
        newModel.getStatus().observe(this, Observer {
            when (it) {
                LoadStatusData.SUCCESS -> showPlayer()
                LoadStatusData.NOT_NETWORK -> showError(R.string.error_no_internet_connection)
                LoadStatusData.SERVER_ERROR -> showError(R.string.error_server)
                else -> {}
            }
        })
        newModel.loadData()
    }

    private fun showPlayer() {
        showMode(PlayerModeFragment())
        val playerFragment = YouTubePlayerSupportFragment()
        supportFragmentManager.beginTransaction().replace(R.id.framePlayer, playerFragment).commit()
        playerFragment.initialize("", this)
    }

    private fun showMode(fragment: Fragment) {
        // A repeat seek left for the fragment before must not reach the new one.
        model?.switchPositionForRepeat()?.value = null
        supportFragmentManager.beginTransaction().replace(R.id.framePlayerMode, fragment).commit()
    }

    private fun showError(messageId: Int) {
        val error = findViewById<TextView>(R.id.tvPlayerError)
        error.text = getString(messageId)
        error.visibility = View.VISIBLE
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
        this.player = player
        player.setPlaybackEventListener(this)
        player.setPlayerStateChangeListener(this)
        // cueVideo loads without playing, and the offset goes from seconds to milliseconds:
        // beginTime 12 gives 12000.
        player.cueVideo(model!!.cue, model!!.beginTime * 1000)
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
        showError(R.string.error_unknown)
    }

    /**
     * Feeds the position to the model while playing; at the clip's end the player stops and the
     * model rewinds.
     */
    private fun followPosition() {
        val player = player ?: return
        val model = model ?: return
        // Integer division truncates, so 12999 ms counts as second 12. The end check fires at the
        // first poll at or past endTime, up to 200 ms late.
        val seconds = player.getCurrentTimeMillis() / 1000
        if (model.endTime > model.beginTime && seconds >= model.endTime) {
            stopClip()
            return
        }
        // false marks a polled playback update, unlike the true passed by seekToPhrase. The video
        // length is also given in whole seconds.
        model.parsePosition(seconds, false, player.getDurationMillis() / 1000)
        // The poll reschedules itself, so it continues until a pause, stop, video end or destroy
        // removes it.
        positionHandler.postDelayed(positionRunnable, 200)
    }

    private fun stopClip() {
        // The poll is cancelled first, so no position update follows the rewind to beginTime. The
        // activity then tells the fragments itself that the clip stopped.
        positionHandler.removeCallbacks(positionRunnable)
        player?.pause()
        player?.seekToMillis(model!!.beginTime * 1000)
        model?.stop()
        EventBus.getDefault().post(PlayerEvent("onStopped"))
    }

    private fun seekToPhrase(position: Int) {
        // Negative positions are ignored. Otherwise the player seeks, and the model is told with
        // true, unlike the polling path.
        if (position >= 0) {
            player?.seekToMillis(position * 1000)
            model?.parsePosition(position, true)
        }
    }

    /**
     * Delivered on the main thread because it drives the player and fragment transactions. Before
     * the player exists, play and pause do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PlayerEvent) {
        when (event.message) {
            "play" -> player?.play()
            "pause" -> player?.pause()
            "playOrPause" -> if (player?.isPlaying() == true) player?.pause() else player?.play()
            "backPhrase" -> seekToPhrase(model!!.backTimeStampPosition())
            "nextPhrase" -> seekToPhrase(model!!.nextTimeStampPosition())
            "recordMode" -> showMode(RecordModeFragment())
            "playerMode" -> showMode(PlayerModeFragment())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSeekEvent(event: PlayerSeekEvent) {
        player?.seekToMillis(event.millis)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTtsEvent(event: TtsEvent) {
        tts?.textToSpeech(event.text)
    }

    override fun onPlaying() {
        // Removing before posting keeps repeated onPlaying calls from starting parallel polling
        // loops.
        positionHandler.removeCallbacks(positionRunnable)
        positionHandler.post(positionRunnable)
        EventBus.getDefault().post(PlayerEvent("onPlaying"))
    }

    override fun onPaused() {
        positionHandler.removeCallbacks(positionRunnable)
        EventBus.getDefault().post(PlayerEvent("onPaused"))
    }

    override fun onStopped() {
        positionHandler.removeCallbacks(positionRunnable)
        EventBus.getDefault().post(PlayerEvent("onStopped"))
    }

    override fun onBuffering(isBuffering: Boolean) {}

    override fun onSeekTo(newPositionMillis: Int) {}

    override fun onLoading() {}

    override fun onLoaded(videoId: String) {
        EventBus.getDefault().post(PlayerEvent("firstLoaded"))
    }

    override fun onAdStarted() {}

    override fun onVideoStarted() {}

    override fun onVideoEnded() {
        stopClip()
    }

    override fun onError(reason: YouTubePlayer.ErrorReason) {
        showError(R.string.error_unknown)
    }

    override fun onStart() {
        super.onStart()
        // Registering only while started means commands posted while the activity is stopped are
        // not delivered.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The poll is cancelled before the player is released, so no pending poll reads a released
        // player.
        positionHandler.removeCallbacks(positionRunnable)
        player?.release()
        tts?.stop()
        model?.removeObservers(this)
    }
}
