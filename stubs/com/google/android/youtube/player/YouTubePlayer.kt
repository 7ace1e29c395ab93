// Stand-in for the YouTube Android Player API, a host player that can't be had here: the members
// PlayerActivity uses, over a plain player without picture whose clock runs while it plays.
package com.google.android.youtube.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment

interface YouTubePlayer {
    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
    }

    interface PlaybackEventListener {
        fun onPlaying()
        fun onPaused()
        fun onStopped()
        fun onBuffering(isBuffering: Boolean)
        fun onSeekTo(newPositionMillis: Int)
    }

    interface PlayerStateChangeListener {
        fun onLoading()
        fun onLoaded(videoId: String)
        fun onAdStarted()
        fun onVideoStarted()
        fun onVideoEnded()
        fun onError(reason: ErrorReason)
    }

    enum class ErrorReason { UNKNOWN }

    fun cueVideo(videoId: String, timeMillis: Int)
    fun play()
    fun pause()
    fun seekToMillis(millis: Int)
    fun isPlaying(): Boolean
    fun getCurrentTimeMillis(): Int
    fun getDurationMillis(): Int
    fun setPlaybackEventListener(listener: PlaybackEventListener)
    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener)
    fun release()
}

enum class YouTubeInitializationResult { SUCCESS, SERVICE_MISSING }

class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {
    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        // The developer key is ignored, and initialization always succeeds on the main looper with
        // a new ClockPlayer and wasRestored false. The YouTube API instead needs its service and a
        // valid key, and it can call onInitializationFailure.
        Handler(Looper.getMainLooper()).post { listener.onInitializationSuccess(this, ClockPlayer(), false) }
    }
}

/** Every video lasts DURATION_MILLIS; the clock is the uptime clock. */
private class ClockPlayer : YouTubePlayer {
    private val handler = Handler(Looper.getMainLooper())
    private var playback: YouTubePlayer.PlaybackEventListener? = null
    private var state: YouTubePlayer.PlayerStateChangeListener? = null
    private var position = 0
    private var startedAt = -1L
    private val end = Runnable {
        position = DURATION_MILLIS
        startedAt = -1L
        playback?.onStopped()
        state?.onVideoEnded()
    }

    override fun cueVideo(videoId: String, timeMillis: Int) {
        handler.removeCallbacks(end)
        startedAt = -1L
        position = timeMillis
        state?.onLoading()
        handler.post { state?.onLoaded(videoId) }
    }

    override fun play() {
        if (isPlaying()) return
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(end, (DURATION_MILLIS - position).toLong())
        state?.onVideoStarted()
        playback?.onPlaying()
    }

    override fun pause() {
        if (!isPlaying()) return
        position = getCurrentTimeMillis()
        startedAt = -1L
        handler.removeCallbacks(end)
        playback?.onPaused()
    }

    override fun seekToMillis(millis: Int) {
        position = millis.coerceIn(0, DURATION_MILLIS)
        if (isPlaying()) {
            startedAt = SystemClock.uptimeMillis()
            handler.removeCallbacks(end)
            handler.postDelayed(end, (DURATION_MILLIS - position).toLong())
        }
        playback?.onSeekTo(position)
    }

    override fun isPlaying() = startedAt >= 0

    override fun getCurrentTimeMillis() =
            if (startedAt < 0) position
            else minOf(DURATION_MILLIS.toLong(), position + SystemClock.uptimeMillis() - startedAt).toInt()

    /**
     * Every video reports ten minutes here, whatever was cued, unlike the YouTube API, which gives
     * the loaded video's real length.
     */
    override fun getDurationMillis() = DURATION_MILLIS

    override fun setPlaybackEventListener(listener: YouTubePlayer.PlaybackEventListener) {
        playback = listener
    }

    override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener) {
        state = listener
    }

    override fun release() {
        handler.removeCallbacks(end)
        startedAt = -1L
    }

    companion object {
        const val DURATION_MILLIS = 10 * 60 * 1000
    }
}
