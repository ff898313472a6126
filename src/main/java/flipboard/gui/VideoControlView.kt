/*
 * Drives an overlay of video playback controls on top of a MediaPlayerController, which it reads
 * for position, duration, buffering and queue state, and which it calls to play, pause, seek,
 * navigate and switch fullscreen. show() refreshes every label and icon, starts a 100 ms progress
 * poll, fades the view in and may schedule an auto-hide. hideControls() cancels any pending
 * next-item countdown, stops polling and fades out. setupListeners() wires the buttons and sets
 * the seek bar to 1000 steps, and both updateProgress and the seek listener scale against that
 * range.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import kj.ImageLoader
import app.feed.TimeUtils
import app.feed.bindToView
import app.feed.getActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import rx.ResultSubscriber
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.util.StringFormatter
import app.util.setTextOrHide
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

// Playback controls for a video: play/pause, seek bar, fullscreen, previous/next
// and a countdown that plays the next item automatically.
class VideoControlView(context: Context,
                       val mediaPlayerController: MediaPlayerController) : ConstraintLayout(context) {

    /**
     * Child views of the layout inflated in init, each resolved by its id through bindView.
     */
    private val playTimeView: TextView by bindView(IdRes.video_controls_play_time)
    private val seekBar: SeekBar by bindView(IdRes.video_controls_seek_bar)
    private val playButton: ImageView by bindView(IdRes.video_controls_play_button)
    private val durationView: TextView by bindView(IdRes.video_controls_duration)
    private val fullscreenButton: ImageView by bindView(IdRes.video_controls_fullscreen_button)
    private val nextButton: ImageView by bindView(IdRes.video_controls_next_button)
    private val previousButton: ImageView by bindView(IdRes.video_controls_previous_button)
    private val manualNextGroup: View by bindView(IdRes.video_controls_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(IdRes.video_controls_auto_next_title)
    private val autoNextVideoPublisher: TextView by bindView(IdRes.video_controls_auto_next_publisher)
    private val autoNextVideoDuration: TextView by bindView(IdRes.video_controls_auto_next_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(IdRes.video_controls_auto_next_image)
    private val autoNextCountDownView: TextView by bindView(IdRes.video_controls_auto_next_count_down)
    private val autoNextCancelButton: View by bindView(IdRes.video_controls_auto_next_cancel)
    private val autoNextGroup: View by bindView(IdRes.video_controls_auto_next_group)
    private val autoNextButton: View by bindView(IdRes.video_controls_auto_next_button)

    /**
     * Handle of the progress poll; it is non-null only between startProgressTimer and
     * stopProgressTimer.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Starts at 0, so the first configuration change that reports another orientation refreshes
     * the fullscreen icon.
     */
    private var lastOrientation = 0
    /**
     * Handle of the auto-next countdown; hideControls treats a non-null value as a countdown still
     * running and marks it cancelled.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * While true, updateAutoNext starts no countdown; next, previous and a completed countdown
     * clear it again.
     */
    private var autoNextCancelled = false

    /**
     * Kept as one instance so show() can remove a pending hide before it posts a new one.
     */
    private val hideRunnable = Runnable { hideControls() }

    init {
        LayoutInflater.from(context).inflate(LayoutRes.video_controls, this)
        setBackgroundResource(ColorRes2.video_controls_background)
        // Starts GONE, so isShowing is false until the first fade-in of show() finishes.
        visibility = View.GONE
    }

    /**
     * Polling stops before pause and starts before start, so the seek bar only advances during
     * playback; the icon is then read back from the controller's new state.
     */
    private fun togglePlayback() {
        if (mediaPlayerController.isPlaying) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayIcon()
    }

    /**
     * Example: position 30000, duration 120000 and max 1000 need a buffer of at least
     * 30000*100/120000 = 25 percent; with 40 buffered, progress becomes 250 and secondary 400.
     * With duration 0 the guard passes and only the buffer bar and time update.
     */
    private fun updateProgress() {
        if (mediaPlayerController.isPlaying) {
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration
            // only update if we have enough buffered data
            if (duration <= 0 || mediaPlayerController.bufferPercentage >=
                    position * 100 / duration) {
                if (duration > 0) {
                    // use long to avoid overflow
                    val pos = seekBar.max.toLong() * position / duration
                    seekBar.progress = pos.toInt()
                }
                seekBar.secondaryProgress = mediaPlayerController.bufferPercentage * seekBar.max / 100
                playTimeView.text = formatTime(position)
            }

        }
    }

    private fun startProgressTimer() {
        // Polls position every 100 ms on the scheduler from AndroidSchedulers.mainThread(); the handle is kept so
        // stopProgressTimer can dispose it.
        stopProgressTimer()
        // onBackpressureDrop discards ticks that arrive while the main thread is still busy, so
        // updates never pile up behind a slow frame.
        progressDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ -> updateProgress() }
    }

    private fun stopProgressTimer() {
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            progressDisposable = null
        }
    }

    /**
     * Example: 3725000 ms is 3725 s, giving 1:02:05; 65000 ms has no hours and gives 01:05.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs.toLong() / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * The countdown group and the manual next group are always shown one at a time.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (!visible) View.VISIBLE else View.GONE
    }

    /**
     * The next item's title, publisher, duration and image are filled whenever one exists, even if
     * no countdown starts.
     */
    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            mediaPlayerController.getNextItem()?.let {
                setTextOrHide(autoNextVideoTitleView, it.strippedTitle)
                setTextOrHide(autoNextVideoPublisher, it.authorSectionLink?.title)
                setTextOrHide(autoNextVideoDuration, TimeUtils.formatElapsed(it.duration).toString())
                ImageLoader.newRequestBuilder(context)
                        .load(it.availableImage).into(autoNextVideoImageView)
            }
        }
        // at the end of the video, count down and then play the next item unless the user cancelled
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition ==
                mediaPlayerController.duration) {
            // With 5 configured, intervalRange emits 0 through 5, the first at once and then one
            // per second, so the label counts 5 down to 0 before completion.
            val secondToCount = FlipboardSettings.config.playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = StringFormatter.format(
                    getActivity(this).getString(StringRes.player_auto_play_count_template),
                    secondToCount)
            // Any earlier countdown is disposed first, so repeated calls to show() at the end
            // never run two at once.
            countdownDisposable?.dispose()
            countdownDisposable = Observable.intervalRange(0, secondToCount + 1, 0, 1, TimeUnit.SECONDS).observeOn(
                    AndroidSchedulers.mainThread()).bindToView(this).doOnNext { elapsed ->
                autoNextCountDownView.text = StringFormatter.format(getActivity(this).getString(StringRes.player_auto_play_count_template), secondToCount - elapsed)
            }.doOnComplete {
                // The handle is cleared before hideControls so that call does not see a running
                // countdown and mark auto-next as cancelled.
                autoNextCancelled = false
                mediaPlayerController.next()
                countdownDisposable = null
                hideControls()
            }.subscribeWith(ResultSubscriber())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        val resId = if (mediaPlayerController.isFullscreen()) DrawableRes.ic_fullscreen_exit else DrawableRes.ic_fullscreen
        fullscreenButton.setImageResource(resId)
    }

    /**
     * Replay is shown only when playback is stopped exactly at the end; any other stopped position
     * shows play.
     */
    fun updatePlayIcon() {
        val resId = when {
            mediaPlayerController.isPlaying -> DrawableRes.ic_pause
            mediaPlayerController.currentPosition == mediaPlayerController.duration -> DrawableRes.ic_replay
            else -> DrawableRes.ic_play
        }
        playButton.setImageResource(resId)
    }

    /**
     * With a queue, a button without a target is dimmed to 0.4 and loses its listener; without a
     * queue both buttons turn fully transparent but keep their space in the layout. Listeners are
     * set again on every show().
     */
    private fun updateNavButtons() {
        if (mediaPlayerController.hasQueue()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    // Clearing the flag lets the end of the newly chosen video start a countdown
                    // again.
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hideControls()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hideControls()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0.0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Cutting a running countdown short marks auto-next as cancelled, so a later show() at the
     * same end will not restart it. The fade runs only from VISIBLE, and an
     * IllegalArgumentException raised while starting it is caught and logged.
     */
    fun hideControls() {
        if (countdownDisposable != null) {
            countdownDisposable!!.dispose()
            autoNextCancelled = true
            countdownDisposable = null
        }
        if (isShowing) {
            try {
                stopProgressTimer()
                animate().alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // INVISIBLE rather than GONE; alpha stays 0 until show() animates
                                // it back to 1.
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * A user drag maps progress to milliseconds: progress 500 of 1000 on a 120000 ms video seeks
     * to 60000. The product is taken as Long before the division.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress = 0
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return
            }

            val duration = mediaPlayerController.duration
            val newposition = duration.toLong() * progress / seekBar.max
            mediaPlayerController.seekTo(newposition.toInt())
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Polling stops during a drag so updateProgress does not move the thumb out from under
            // the finger.
            lastProgress = seekBar.progress
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // prepareSeek is called only when the drag ended behind where it began; the bar, icon
            // and poll are then refreshed.
            if (seekBar.progress < lastProgress)
                mediaPlayerController.prepareSeek()
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayIcon()
            startProgressTimer()
        }
    }

    fun setupListeners() {
        // show() after the toggle refreshes the icons and restarts the three-second auto-hide.
        playButton.setOnClickListener {
            togglePlayback()
            this@VideoControlView.show()
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // This range is the scale that updateProgress and the seek listener convert positions
        // against.
        seekBar.max = 1000

        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }

        // Cancelling keeps auto-next off until the user navigates, and returns the panel to the
        // manual buttons.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            countdownDisposable?.dispose()
            countdownDisposable = null
            setAutoNextVisible(false)
        }
        // The countdown handle is cleared first, so the hideControls call below does not flag
        // auto-next as cancelled.
        autoNextButton.setOnClickListener {
            countdownDisposable?.dispose()
            countdownDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hideControls()
        }
    }

    /**
     * Only VISIBLE counts, so a view that is still fading in from GONE or INVISIBLE reports false.
     */
    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun show() {
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayIcon()
        updateNavButtons()
        updateAutoNext()
        startProgressTimer()
        animate().alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
        removeCallbacks(hideRunnable)
        // hide the controls after a delay unless the video is about to end
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000) {
            // Example: with duration 120000 and position 118000 only 2000 ms remain, so no hide is
            // posted and the controls stay up for the end and the countdown.
            postDelayed(hideRunnable, 3000)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a real orientation change refreshes the icon; other configuration changes are
        // ignored here.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Polling is stopped on detach so interval ticks no longer reach a view that has left the
        // window.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    /**
     * Contract through which this view reads playback state and issues every command; it holds no
     * state of its own here.
     */
    interface MediaPlayerController {

        /**
         * Read as milliseconds by formatTime, and compared with duration to detect the end of
         * playback.
         */
        val currentPosition: Int

        val duration: Int

        /**
         * Treated as a percentage from 0 to 100 in updateProgress.
         */
        val bufferPercentage: Int

        val isPlaying: Boolean

        fun isFullscreen(): Boolean

        fun pause()

        fun start()

        fun seekTo(position: Int)

        /**
         * Called only after a drag that moves the seek bar backward.
         */
        fun prepareSeek()

        fun next()

        fun hasNext(): Boolean

        /**
         * When this returns null, the next-item fields keep whatever they showed before.
         */
        fun getNextItem(): FeedItem?

        fun hasPrevious(): Boolean

        fun hasQueue(): Boolean

        fun previous()

        fun enterFullscreen()

        fun exitFullscreen()

        // The player screen's own orientation and ad-tracking hooks (VideoActivity).
        fun toggleOrientation()

        fun isInPreferredOrientation(): Boolean

        fun shouldShowVideoIcon(): Boolean

        fun lockPortraitOrientation()

        fun trackInteraction()
    }

    companion object
}
