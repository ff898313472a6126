/*
 * Wraps a platform VideoView in a frame and ties playback to three conditions: a URL is set, the
 * player has reported prepared, and the page is active with autoplay on. autoPlay, setPageActive
 * and the prepared listener each check the other conditions, so playback starts when the last one
 * is met. State changes go out through an RxJava PublishSubject, which replays nothing, so
 * subscribers see only states posted after they subscribe. While the video plays, a main-thread
 * handler polls the position every 250 ms to report progress in percent. A clock adds up the time
 * between play and the next pause, stop or error.
 */
package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Inline video of a feed page. It plays (muted if asked) only while its page is active and
 * autoplay is on, loops if asked and counts the loops, reports its state changes and its progress
 * in percent, and keeps the time watched. The video is fitted into the view, or cropped to fill it.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    private val videoView = VideoView(context)
    /**
     * Kept from the prepared callback so the volume can be set. It is cleared with each new URL.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val stateSubject = PublishSubject.create<VideoStateMessage>()
    private val handler = Handler(Looper.getMainLooper())
    private var videoUrl: String? = null
    /**
     * Gates getDuration, getCurrentPosition and autoplay. It is reset whenever the URL changes.
     */
    private var prepared = false
    private var pageActive = false
    private var looping = false
    private var cropToFit = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var durationCallback: ((Int) -> Unit)? = null
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null
    /**
     * The last percent reported, or -1 for none, so a poll that gives the same value doesn't call
     * back again.
     */
    private var lastPercent = -1
    /**
     * 0 means the watch clock is stopped. Otherwise it holds the elapsedRealtime at which play
     * started.
     */
    private var playStartMillis = 0L
    private var watchedMillis = 0L

    /** Play as soon as the page is active and the video is ready. */
    var autoPlay = false
        set(value) {
            // Turning autoplay on starts the video at once if the page is active and the video is
            // prepared. Turning it off does not pause a playing video.
            field = value
            if (value && pageActive && prepared) play()
        }

    var isMuted = false
        set(value) {
            field = value
            applyVolume()
        }

    /** Completed passes of a looping video since the last reset. */
    var loopCount = 0
        private set

    /** Seconds watched since the last reset of the loop count. */
    val totalWatchedTime: Long
        get() = (watchedMillis + if (playStartMillis > 0) SystemClock.elapsedRealtime() - playStartMillis else 0) / 1000

    val videoStateObservable: Observable<VideoStateMessage> get() = stateSubject

    /**
     * Posts itself again every 250 ms only while the video plays. play() removes any pending run
     * first, so only one chain of runs exists.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            reportProgress()
            if (videoView.isPlaying) handler.postDelayed(this, 250)
        }
    }

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // The volume can be applied only here, once a MediaPlayer exists. The video's own size is
        // used unless setVideoSize already gave one.
        videoView.setOnPreparedListener { mp ->
            mediaPlayer = mp
            prepared = true
            applyVolume()
            mp.setOnBufferingUpdateListener { player, percent ->
                bufferingListener?.onBufferingUpdate(player, percent)
                // Posted on every buffering update at 100, so Buffered can arrive more than once.
                if (percent >= 100) post(VideoState.Buffered)
            }
            if (videoWidth == 0 || videoHeight == 0) setVideoSize(mp.videoWidth, mp.videoHeight)
            post(VideoState.Prepared)
            if (autoPlay && pageActive) play()
        }
        videoView.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> post(VideoState.Buffering)
                // The end of buffering is reported as Playing, not Buffered.
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> post(VideoState.Playing)
            }
            // Returns false, so the info event is not marked as handled.
            false
        }
        videoView.setOnErrorListener { _, _, _ ->
            stopWatchClock()
            post(VideoState.Error)
            // Returning true marks the error as handled, so the VideoView shows no error dialog of
            // its own.
            true
        }
        videoView.setOnCompletionListener {
            // The last polled percent may be below 100, so completion reports 100 itself.
            // reportProgress then forgets it, so the next loop reports its percentages again.
            reportProgress(100)
            // A loop restarts from 0 without stopping the watch clock, so looping time keeps
            // counting.
            if (looping) {
                loopCount++
                videoView.seekTo(0)
                videoView.start()
            } else {
                stopWatchClock()
                post(VideoState.Stopped)
            }
        }
    }

    /**
     * These JVM names keep the explicit functions from clashing with the accessors that Kotlin
     * generates for videoStateObservable, autoPlay and isMuted.
     */
    @JvmName("videoStates")
    fun getVideoStateObservable(): Observable<VideoStateMessage> = stateSubject

    fun setVideoUrl(url: String?) {
        // The same URL again, including null twice, does nothing, so binding the same video again
        // doesn't restart preparation.
        if (url == videoUrl) return
        videoUrl = url
        prepared = false
        mediaPlayer = null
        lastPercent = -1
        // The size is cleared so that the prepared listener takes the new video's size.
        videoWidth = 0
        videoHeight = 0
        if (url != null) {
            post(VideoState.Preparing)
            videoView.setVideoURI(Uri.parse(url))
        } else {
            videoView.stopPlayback()
        }
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    @JvmName("changeAutoPlay")
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    @JvmName("changeMuted")
    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun resetLoopCount() {
        loopCount = 0
        watchedMillis = 0
        // A running clock restarts from now, so time before the reset is not counted.
        if (playStartMillis > 0) playStartMillis = SystemClock.elapsedRealtime()
    }

    /** [callback] gets the progress in percent as it changes, 100 at the end. */
    fun setDurationCallback(callback: (Int) -> Unit) {
        durationCallback = callback
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener?) {
        bufferingListener = listener
    }

    /** The page holding the video became active or inactive; leaving it pauses the video. */
    fun setPageActive(active: Boolean) {
        pageActive = active
        // Becoming inactive always pauses. Becoming active plays only with autoplay on and the
        // video prepared; otherwise the prepared listener starts it later.
        if (!active) pause() else if (autoPlay && prepared) play()
    }

    fun setCropToFit(crop: Boolean) {
        cropToFit = crop
        requestLayout()
    }

    fun play() {
        // With a URL set, this starts the VideoView even before it is prepared and posts Playing
        // at once.
        if (videoUrl == null) return
        videoView.start()
        // Only a play with the clock stopped starts it, so a second play() while running keeps the
        // original start.
        if (playStartMillis == 0L) playStartMillis = SystemClock.elapsedRealtime()
        post(VideoState.Playing)
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }

    fun startPlayback() = play()

    fun pause() {
        // Read before pausing, so Paused is posted only when the video was actually playing.
        val wasPlaying = videoView.isPlaying
        videoView.pause()
        if (wasPlaying) post(VideoState.Paused)
        stopWatchClock()
        handler.removeCallbacks(progressRunnable)
    }

    fun seekTo(position: Int) = videoView.seekTo(position)

    /**
     * -1 until prepared, which reportProgress treats as no progress.
     */
    fun getDuration(): Int = if (prepared) videoView.duration else -1

    fun getCurrentPosition(): Int = if (prepared) videoView.currentPosition else 0

    /** The height the video takes on screen, as fitted or cropped. */
    fun getScaledHeight(): Int = scaledSize(measuredWidth, measuredHeight).second

    private fun scaledSize(width: Int, height: Int): Pair<Int, Int> {
        // Unless both sizes are known and positive, the video takes the whole size it is given.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return width to height
        // For example, a 1600x900 video in a 1080x1080 box: fitting takes min(0.675, 1.2) and
        // gives 1080x607, while cropping takes 1.2 and gives 1920x1080, larger than the box.
        val scale = if (cropToFit) maxOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        else minOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        return (videoWidth * scale).toInt() to (videoHeight * scale).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // A height that isn't fixed follows the video's aspect ratio. For example, width 1080 for
        // a 1920x1080 video gives 1080*1080/1920 = 607.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && videoWidth > 0 && videoHeight > 0) {
            height = width * videoHeight / videoWidth
        }
        setMeasuredDimension(width, height)
        val (w, h) = scaledSize(width, height)
        // The inner VideoView is measured at exactly the scaled size, which can exceed this view
        // when cropping.
        videoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onDetachedFromWindow() {
        // Pausing on detach also stops the progress poll and the watch clock.
        pause()
        super.onDetachedFromWindow()
    }

    private fun applyVolume() {
        val volume = if (isMuted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    private fun stopWatchClock() {
        // Adds the running time to the total and marks the clock stopped, so a second call adds
        // nothing. For example, 4000 ms already counted plus a run of 2500 ms gives 6500 ms, which
        // totalWatchedTime reports as 6 seconds.
        if (playStartMillis > 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartMillis
            playStartMillis = 0
        }
    }

    /**
     * By default, the percent is position times 100 over duration, or -1 when the duration isn't
     * positive. For example, 3000 ms into 12000 ms gives 25.
     */
    private fun reportProgress(percent: Int = getDuration().let { if (it > 0) getCurrentPosition() * 100 / it else -1 }) {
        if (percent >= 0 && percent != lastPercent) {
            lastPercent = percent
            durationCallback?.invoke(percent)
            // After 100 the last value is forgotten, so the next loop reports its percentages from
            // the start, including 100 again.
            if (percent == 100) lastPercent = -1
        }
    }

    private fun post(state: VideoState) = stateSubject.onNext(VideoStateMessage(state))
}
