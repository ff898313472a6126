/*
 * Plays a video ad with an optional overlay and reports clicks, loop counts, watched time and VAST
 * progress through AdManager2 and AdHelper. bind clears the previous overlay, configures looping,
 * muting and the URL, and subscribes to video state to switch the spinner and play button.
 * Carousel activation plays or pauses the video; when playback is restricted the user taps play,
 * which sets the URL and starts it. Metrics are reported when the carousel page turns inactive and
 * when the PressTracker releases while the view is visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar


import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.gui.section.CarouselActivatable
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section

import app.feed.PressTracker
import app.feed.VideoSourceResolver
import app.feed.recordExceptionWithDefaults

import app.R.id as IdRes
import app.R.layout as LayoutRes

import rx.ResultSubscriber

import ads.parseVast

class VideoAdView(context: Context) : FrameLayout(context), CarouselActivatable, SectionItemView, PressTracker.Listener {
    private val videoView: FLFlippableVideoView by bindView(IdRes.video_ad_video)
    private val videoFrame: FrameLayout by bindView(IdRes.video_ad_frame)
    val progressBar: ProgressBar by bindView(IdRes.video_ad_progress)
    val playButton: View by bindView(IdRes.video_ad_play_button)
    private lateinit var feedItem: FeedItem
    /**
     * Set when bind creates an overlay so carousel activation can be forwarded to it.
     */
    private var overlayView: OverlayItemView? = null
    private val activeController = PressTracker(this)
    /**
     * Views bind added to videoFrame, removed again at the start of the next bind.
     */
    private val overlayViews = mutableListOf<View>()

    /**
     * Flags handed to the VAST progress reporting on every duration callback.
     */
    private val overlayFlags = booleanArrayOf(false, false, false, false, false)

    override fun getItem(): FeedItem = feedItem

    override fun getView(): VideoAdView = this

    override fun setPosition(position: Int): Boolean = true

    override fun setActive(active: Boolean): Boolean {
        // Activation goes to the PressTracker, which was built with this view as its listener.
        activeController.onPressedChanged(active)
        return active
    }

    override fun bind(sidebarSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        // Remove previous overlay views.
        for (overlayView in overlayViews) {
            videoFrame.removeView(overlayView)
        }
        overlayViews.clear()
        overlayFlags.fill(false)
        // When playback is restricted no URL is set here; onPlayClicked sets it on the user's tap.
        if (VideoSourceResolver.isPlaybackUnrestricted()) {
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
        }
        videoView.setLooping(true)
        val itemRenderHints = feedItem.itemRenderHints
        // Muted unless render hints exist and autoplay without sound is exactly false; missing
        // hints or a null flag both mute.
        videoView.setMuted(itemRenderHints?.getAutoplayWithoutSound() != false)
        if (feedItem.videoInfo != null) {
            // Only items with video info accept frame clicks, each of which logs an ad click.
            videoFrame.setOnClickListener { view: View? -> onVideoFrameClicked(feedItem, view) }
        } else {
            videoFrame.isClickable = false
        }
        videoView.getVideoStateObservable().subscribe(object : ResultSubscriber<VideoStateMessage>() {
            override fun onResult(videoMessage: VideoStateMessage) {
                when (videoMessage.state) {
                    VideoState.Prepared, VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    // The spinner is shown only while the play button is hidden, so it never
                    // covers a video waiting for a tap.
                    VideoState.Buffering, VideoState.Preparing -> if (playButton.visibility != View.VISIBLE) {
                        progressBar.visibility = View.VISIBLE
                    }
                    VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                    // Errors are recorded but leave the spinner and play button as they were.
                    VideoState.Error -> recordExceptionWithDefaults(IllegalStateException("Error playing video"))
                    else -> Unit
                }
            }
        })
        // Each reported duration is forwarded to VAST progress logging.
        videoView.setDurationCallback { duration: Int -> this@VideoAdView.onDurationChanged(duration) }
        val overlayCustomizations = feedItem.overlayCustomizations
        if (!overlayCustomizations.isNullOrEmpty()) {
            // The overlay is bound with the same sections and item as this view and placed on top
            // of the video frame.
            val overlayItemView = OverlayItemView(context)
            overlayItemView.setIndex(0)
            overlayItemView.bind(sidebarSection, section, feedItem)
            videoFrame.addView(overlayItemView)
            overlayViews.add(overlayItemView)
            overlayView = overlayItemView
        }
    }

    private fun onPlayClicked(v: View) {
        playButton.visibility = View.GONE
        // getItem returns the feedItem stored by bind.
        val videoUrl = getItem().customizerVideoUrl
        videoView.setVideoUrl(videoUrl)
        videoView.play()
    }

    override fun onPressed() {}
    override fun onReleased(pressDuration: Long) {
        // A release while hidden reports nothing.
        if (visibility == View.VISIBLE) {
            reportVideoMetrics()
        }
    }

    override fun isSticky(): Boolean = true

    /**
     * Reports the loop count and the total watched time of the video.
     */
    private fun reportVideoMetrics() {
        val loops = feedItem.metricValues?.loops
        if (loops != null) {
            // The logged value is loopCount plus one, so a loop count of 2 logs 3; the count is
            // reset afterwards so the next report starts again from zero.
            val durationWatched = videoView.loopCount + 1
            AdManager2.logAdMetricAt(
                loops,
                durationWatched.toLong(),
                feedItem.flintAd,
                false,
                null,
                false
            )
            videoView.resetLoopCount()
        }
        val playbackDuration = feedItem.metricValues?.playback_duration
        if (playbackDuration != null) {
            val totalWatchedTime = videoView.totalWatchedTime
            // Watched time of 1 or less is not logged.
            if (totalWatchedTime > 1) {
                AdManager2.logAdMetricAt(
                    playbackDuration,
                    totalWatchedTime,
                    feedItem.flintAd,
                    false,
                    null,
                    false
                )
            }
        }
    }

    /**
     * Starts or pauses playback as [VideoAdView] becomes active or inactive in the carousel.
     */
    override fun setCarouselPageActive(active: Boolean) {
        val unrestricted = VideoSourceResolver.isPlaybackUnrestricted()
        videoView.setPageActive(active)
        videoView.setAutoPlay(unrestricted)
        // With unrestricted playback the play button stays hidden and activation alone plays or
        // pauses.
        if (unrestricted) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        } else {
            if (active) {
                // With restricted playback activation only shows the play button and hides the
                // spinner; nothing plays until it is tapped.
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                // Both branches pause before reporting, so the watched time read in
                // reportVideoMetrics is taken after playback stops.
                videoView.pause()
                reportVideoMetrics()
            }
        }
        // The overlay, if any, follows the same activation state.
        overlayView?.setCarouselPageActive(active)
    }

    /**
     * Logs a click when the video ad is clicked.
     */
    private fun onVideoFrameClicked(feedItem: FeedItem, view: View?) {
        AdManager2.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, false)
    }

    /**
     * Reports the playback progress of the video to the VAST metrics.
     */
    private fun onDurationChanged(duration: Int) {
        // The VAST string is parsed again on each callback, and this path always passes isPaused
        // and isCompleted as false.
        AdHelper.logVastProgress(
            duration = duration,
            metricValues = feedItem.metricValues,
            vast = feedItem.VAST.parseVast(),
            overlayFlags = overlayFlags,
            isPaused = false,
            isCompleted = false
        )
    }

    /**
     * Inflates the layout into this view before playButton is first read, so the click listener
     * attaches to the inflated button.
     */
    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.video_ad_item, this)
        playButton.setOnClickListener { v: View -> onPlayClicked(v) }
    }
}
