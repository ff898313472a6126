/*
 * Adds playlist navigation, a play/pause toggle and an auto-next countdown to an ExoPlayer control
 * overlay, reading all playback state from a PlayerController the host assigns. Each show()
 * refreshes the play icon, the toggle icon, the previous/next buttons and the auto-next card, then
 * sets the auto-hide timeout before showing. When the controls appear at the very end of a video
 * and a next item exists, a once-per-second countdown plays that item unless the user cancels or
 * the controls are hidden. The click handlers, hide() and the countdown share the
 * autoNextCancelled flag and countDownDisposable.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import java.util.concurrent.TimeUnit
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.string as StringRes
import rx.ResultSubscriber
import app.util.StringFormatter
import app.util.setTextOrHide
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kj.ImageLoader
import app.feed.TimeUtils
import app.feed.activity
import app.feed.bindToView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    /**
     * Playback state and commands the view relies on; it reads and drives playback only through
     * these calls.
     */
    interface PlayerController {
        fun play()
        fun pause()

        fun getCurrentPosition(): Long
        fun getDuration(): Long
        fun isPlaying(): Boolean
        fun getCurrentItem(): FeedItem?
        fun playNext(startMethod: UsageEvent.PlaybackStartMethodData)
        fun playPrevious(startMethod: UsageEvent.PlaybackStartMethodData)
        fun hasPlaylist(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
    }

    private val playButton by bind<ImageView>(IdRes.play_button)

    private val fullscreenButton by bind<ImageView>(IdRes.fullscreen_button)

    private val nextButton by bind<ImageView>(IdRes.next_button)

    private val previousButton by bind<ImageView>(IdRes.previous_button)

    private val manualNextGroup by bind<View>(IdRes.manual_next_group)

    private val autoNextVideoTitleView by bind<TextView>(IdRes.auto_next_video_title)

    private val autoNextVideoPublisher by bind<TextView>(IdRes.auto_next_video_publisher)

    private val autoNextVideoDuration by bind<TextView>(IdRes.auto_next_video_duration)

    private val autoNextVideoImageView by bind<FLMediaView>(IdRes.auto_next_video_image)

    private val autoNextCountDownView by bind<TextView>(IdRes.auto_next_count_down)

    private val autoNextCancelButton by bind<View>(IdRes.auto_next_cancel_button)

    private val autoNextGroup by bind<View>(IdRes.auto_next_group)

    private val autoNextButton by bind<View>(IdRes.auto_next_button)

    /**
     * Orientation seen at the last configuration change, so the toggle icon is refreshed only when
     * it actually changes; 0 until the first change arrives.
     */
    private var lastOrientation: Int = 0

    /**
     * Must be assigned before the first click or show(), since every handler and refresh reads it
     * and an unset lateinit throws.
     */
    lateinit var mediaPlayerController: PlayerController

    /**
     * Holds the running countdown subscription and is cleared when the countdown completes or is
     * cancelled; hide() checks it to tell whether hiding interrupts a countdown.
     */
    private var countDownDisposable: Disposable? = null

    /**
     * Suppresses the auto-next countdown; the cancel button or hiding mid-countdown sets it, and
     * moving to another item by user action or countdown clears it.
     */
    private var autoNextCancelled = false

    /**
     * Called with true after show() and false after hide(), so the host can follow overlay
     * visibility.
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    init {
        // This button toggles playback, and the icon is refreshed afterwards so it matches the new
        // playing state.
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isPlaying()) {
                mediaPlayerController.pause()
            } else {
                mediaPlayerController.play()
            }
            updateFullscreenIcon()
        }

        // Cancelling stops the countdown and sets the flag, so later show() calls at the end of
        // this video do not restart it.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            countDownDisposable?.dispose()
            countDownDisposable = null
            setAutoNextVisible(false)
        }

        // Skips the wait by disposing the countdown first so its completion cannot also call
        // playNext, then plays the next item if one exists and hides either way.
        autoNextButton.setOnClickListener {
            countDownDisposable?.dispose()
            countDownDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_manual)
                autoNextCancelled = false
            }
            hide()
        }
    }

    /**
     * Swaps the auto-next card and the manual next controls so exactly one of them is visible,
     * animated by the delayed transition.
     */
    private fun setAutoNextVisible(show: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (show) VISIBLE else GONE
        manualNextGroup.visibility = if (show) GONE else VISIBLE
    }

    /**
     * Fills the card from the controller's current item, then decides whether to start the
     * countdown or show the manual controls.
     */
    private fun showAutoNext() {
        //Update video info
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val nextItem = mediaPlayerController.getCurrentItem()
            if (nextItem != null) {
                autoNextVideoTitleView.setTextOrHide(nextItem.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(nextItem.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(TimeUtils.formatElapsed(nextItem.duration).toString())
                ImageLoader.with(context).load(nextItem.availableImage).into(autoNextVideoImageView)
            }
        }

        //Check if auto next should be shown
        val showWelcome = (!autoNextCancelled // User hasn't cancelled this one yet
                && hasNext // There is a next element
                && mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) // The video just finished
        // The countdown is offered only when the position equals the duration, meaning playback
        // reached the end, the user has not cancelled and a next item exists.
        if (showWelcome) {
            // Show a count down to the next video after configured time
            val countDownTime = FlipboardSettings.config.playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = StringFormatter.format(activity.getString(StringRes.auto_next_count_down_format), countDownTime)

            countDownDisposable?.dispose()
            // Emits 0 through countDownTime one second apart, starting immediately; with 5 seconds
            // the label reads 5, 4, 3, 2, 1, 0 and completion follows the last tick. Any earlier
            // countdown is disposed first so two never run.
            countDownDisposable = Observable.intervalRange(0, countDownTime + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindToView(this)
                .doOnNext {
                    autoNextCountDownView.text = StringFormatter.format(activity.getString(StringRes.auto_next_count_down_format), countDownTime - it)
                }
                .doOnComplete {
                    // The disposable is nulled before hide() so hide() does not treat the finished
                    // countdown as an interruption and mark it cancelled.
                    autoNextCancelled = false
                    mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_countdown)
                    countDownDisposable = null
                    hide()
                }
                .subscribeWith(ResultSubscriber())

            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * Uses the active icon while playing and the inactive one otherwise, and ensures the button is
     * visible.
     */
    private fun updateFullscreenIcon() {
        fullscreenButton.setImageResource(if (mediaPlayerController.isPlaying()) DrawableRes.fullscreen_button_active else DrawableRes.fullscreen_button_inactive)
        fullscreenButton.visibility = VISIBLE
    }

    private fun updatePlayIcon() {
        // Position equal to duration means playback has reached the end, so the finished icon is
        // shown.
        if (mediaPlayerController.getDuration() == mediaPlayerController.getCurrentPosition()) {
            playButton.setImageResource(DrawableRes.play_button_finished)
        } else {
            playButton.setImageResource(DrawableRes.play_button_default)
        }
    }

    /**
     * With a playlist both buttons show, dimmed to 0.4 and unclickable when nothing lies in that
     * direction; without one they become fully transparent but stay VISIBLE and unclickable.
     * Listeners are re-bound on each call so they follow the current position.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.visibility = VISIBLE
            nextButton.visibility = VISIBLE

            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener { _ ->
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener { _ ->
                    autoNextCancelled = false
                    mediaPlayerController.playNext(PlaybackStartMethodData.manual_next)
                    hide()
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
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Hiding while the countdown runs counts as cancelling it, so the next item is not auto-played
     * and the countdown does not return for this video.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        if (countDownDisposable != null) {
            countDownDisposable!!.dispose()
            autoNextCancelled = true
            countDownDisposable = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    override fun show() {
        // Every indicator is refreshed before super.show() so the overlay never appears with stale
        // state; showAutoNext() may start the countdown here.
        TransitionManager.beginDelayedTransition(this)
        updatePlayIcon()
        updateFullscreenIcon()
        updateNavigationButtons()
        showAutoNext()
        updateShowTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    /** True while the controls are shown. */
    val isShowing: Boolean get() = isVisible

    /** Playback (re)started: the play icon and the auto-hide timeout follow the new position. */
    fun onPlaybackStarted() {
        updatePlayIcon()
        updateShowTimeout()
    }

    /**
     * With more than 3000 ms left the controls auto-hide after 3 seconds; otherwise a timeout of
     * -1 keeps them up until hidden explicitly. With duration 60000 and position 58000 only 2000
     * ms remain, so they stay.
     */
    fun updateShowTimeout() {
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > 3000L) {
            setShowTimeoutMs(3000)
        } else {
            setShowTimeoutMs(-1)
        }
    }

    companion object
}
