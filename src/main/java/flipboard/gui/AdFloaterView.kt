package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ads.VastParser
import ads.ViewabilityTracker
import com.google.android.exoplayer2.ui.PlayerView
import app.R
import app.util.getThemeData
import app.util.inverseLerp
import app.util.setTextOrHide
import feed.FeedItemView
import flipboard.gui.board.AdHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import app.feed.ItemNavigator
import app.feed.PressTracker
import app.feed.getActivity
import flipboard.gui.section.item.callToActionText
import kotlin.math.roundToInt

class AdFloaterView(context: Context, layoutRes: Int) : AbstractAdContainer(context), FeedItemView, PressTracker.Listener, Floater<AdFloaterView> {

    companion object {
        private fun onProgressUpdated(floater: AdFloaterView, progress: Float) {
            floater.progressBar.progress = progress
            if (progress == 100f) {
                floater.adItem.flintAd?.position?.let {
                    floater.dismissListener?.onDismiss(it)
                }
                floater.adManager.resetCanPlaceAd()
            }
        }

        private fun onVastClick(floater: AdFloaterView, view: TextView, v: View) {
            floater.videoController.pausePlayback()
            val url = floater.adItem.clickValue
            val trackers = VastParser.getClickTrackingUrls(floater.adItem.vast)
            AdManager2.logAdClick(url, trackers, floater.adItem.flintAd, true)
            AdManager2.handleAdClick(view.getActivity(), null, floater.adItem.flintAd, VastParser.getClickThroughUrl(floater.adItem.vast))
        }

        private fun onDismissClick(floater: AdFloaterView, v: View) {
            floater.adItem.flintAd?.position?.let {
                floater.dismissListener?.onDismiss(it)
            }
            floater.adManager.resetCanPlaceAd()
            val firebase = FlipboardManager.instance.analyticsClient
            val extras = Bundle()
            extras.putInt("progress", floater.progressBar.progress.toInt())
            firebase.logEvent("persistent_video_ad_dismissed", extras)
        }

        private fun onInfoClick(view: View, floater: AdFloaterView, v: View) {
            AdHelper.showReportDialog(view.getActivity(), floater.section, floater.adItem, view)
        }

        private fun onVideoClick(floater: AdFloaterView, layout: FrameLayout, v: View) {
            floater.videoController.pausePlayback()
            ItemNavigator.startInlineVideo(layout.getActivity(), layout, floater.adItem, floater.videoUrl, floater.adItem.videoInfo?.metric_values, false, floater.videoController.startPosition.toInt(), floater.firedQuartileMetrics, floater.section) { intent ->
                if (intent != null) {
                    val extras = intent.extras
                    if (extras != null) {
                        extras.getBooleanArray("video_fired_imp")?.let { floater.firedQuartileMetrics = it }
                        floater.videoController.setStartPosition(extras.getInt("vast_seek_to").toLong())
                        if (extras.getBoolean("result_data_playback_completed")) {
                            floater.adItem.flintAd?.position?.let {
                                floater.dismissListener?.onDismiss(it)
                            }
                        }
                    }
                }
            }
            AdHelper.fireTapToExpandTracking(floater.adItem.videoInfo?.metric_values, floater.adItem.flintAd, floater.verificationSession, VastParser.getTrackingEvents(floater.adItem.vast), floater.adManager.isFromBriefing())
        }
    }

    /**
     * Gap in pixels used by the collapse geometry in onMeasure and onLayout: it sits above and
     * below the collapsed video and progress strip, and beside the shrunken label.
     */
    private val gapPx = resources.getDimensionPixelSize(R.dimen.range_01)
    private val videoPlayerView: PlayerView
    private val playButton: View
    private val loadingIndicator: View
    private val videoController: VideoAdPlayer
    private val videoContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView

    private val labelView: TextView
    private val ctaView: TextView
    private val infoButton: View
    private val closeButton: View

    /**
     * This view is passed to PressTracker as its listener, and onPressedChanged forwards every
     * pressed-state change to it.
     */
    private val viewabilityTracker = PressTracker(this)

    private var dismissListener: FloaterDismissListener? = null

    /**
     * Scale the label takes once the slide passes halfway. onLayout recomputes it, and it stays 1
     * until the first layout.
     */
    private var collapsedScale = 1f

    /**
     * Last drag amount seen by onSlide, used to skip repeated values. Because it starts at 0, a
     * first onSlide(0f) changes nothing.
     */
    private var lastCollapseFraction = 0f
    /**
     * These four offsets are the full-collapse translations computed in onLayout. onSlide scales
     * the CTA and info offsets by the drag amount, and applies the label offsets in one jump past
     * halfway.
     */
    private var floatDisplayOffsetX = 0f
    private var floatDisplayOffsetY = 0f
    private var ctaOffsetY = 0f
    private var infoOffsetY = 0f

    /**
     * adItem and section are set in bindAd before its media-file check, while adManager, videoUrl
     * and firedQuartileMetrics are set only when a media file is found. Reading one that was never
     * set throws.
     */
    private lateinit var adManager: AdManager
    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String
    private var verificationSession: ViewabilityTracker? = null
    private var autoPlay = false
    /**
     * Per-quartile flags for fired video tracking. onVideoClick copies them back from the expanded
     * player so both players share one record.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Last progress passed to onProgress, so identical values are ignored. bindAd resets it to 0.
     */
    private var lastPlayProgress: Float = 0f

    /**
     * Height minus the collapsed strip, computed in onMeasure. It is also the top of the collapsed
     * bottom row used by onLayout.
     */
    private var collapseDistance = 0
    private var mediaTranslateY: Float = 0f
    private var progressTranslateY: Float = 0f

    /**
     * Read once per view. When false, the info button stays GONE and onSlide never animates it.
     */
    private val showReportButton = !FlipboardSettings.config.disableAdReportButton
    private val self = this

    /**
     * Inflates the layout into this view and wires the child click handlers to the companion
     * helpers. The close button starts invisible and fully transparent, so only onSlide can reveal
     * it.
     */
    init {
        LayoutInflater.from(context).inflate(layoutRes, this)

        val verticalPadding = resources.getDimensionPixelSize(R.dimen.range_02)
        setPadding(0, verticalPadding, 0, verticalPadding)
        setBackgroundColor(context.getThemeData(R.attr.white_grey_border_8))

        videoPlayerView = findViewById(R.id.persistent_video_ad_video_player_view) as PlayerView
        playButton = findViewById<View>(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById<View>(R.id.persistent_video_ad_video_loading_indicator)
        videoController = VideoAdPlayer(videoPlayerView, loadingIndicator, playButton)
        val container = findViewById(R.id.media_container) as FrameLayout
        container.setOnClickListener { onVideoClick(this, container, it) }
        videoContainer = container

        progressBar = findViewById(R.id.persistent_video_ad_progress) as FLProgressBar
        captionView = findViewById(R.id.persistent_video_ad_caption) as TextView
        labelView = findViewById(R.id.persistent_video_ad_label) as TextView

        val vastView = findViewById(R.id.vast_button) as TextView
        vastView.setOnClickListener { onVastClick(this, vastView, it) }
        ctaView = vastView

        val infoView = findViewById<View>(R.id.info_btn)
        infoView.setOnClickListener { onInfoClick(infoView, this, it) }
        infoButton = infoView

        val closeView = findViewById<View>(R.id.close_btn)
        closeView.visibility = INVISIBLE
        closeView.alpha = 0f
        closeView.setOnClickListener { onDismissClick(this, it) }
        closeButton = closeView

        collapsedScale = 1f
    }

    /**
     * Passed to videoController.bind in bindAd; it forwards playback events to verification,
     * tracking and the progress bar.
     */
    private val videoListener = object : VideoAdPlayer.PlaybackListener {
        override fun onBufferingComplete() {
            verificationSession?.trackLoaded(true)
        }

        override fun onProgress(progress: Float, playback_duration: Long) {
            // Repeated progress values are dropped before posting. post runs the progress-bar
            // update and possible dismissal on the view's UI thread.
            if (lastPlayProgress != progress) {
                lastPlayProgress = progress
                post { onProgressUpdated(this@AdFloaterView, progress) }
                AdHelper.trackPlaybackPercent(adItem, progress.toInt(), adItem.videoInfo?.metric_values, verificationSession, playback_duration.toFloat(), context, VastParser.getTrackingEvents(adItem.vast), firedQuartileMetrics, false, adManager.isFromBriefing(), autoPlay)
            }
        }

        override fun onPlayingChanged(isPlaying: Boolean) {}

        // The playback-duration metric is logged only when a start time above 1 is reported.
        override fun onSessionEnd(startTimeMillis: Long, quartileMarkersReached: Int) {
            adItem.videoInfo?.metric_values?.playback_duration?.let { metrics ->
                if (startTimeMillis > 1) {
                    AdManager2.logAdMetricAt(metrics, startTimeMillis, adItem.flintAd, false, false, adManager.isFromBriefing())
                }
            }
        }
    }

    /**
     * Pressing starts playback and releasing ends the video session. The press tracker is updated
     * afterwards, and the flag is returned unchanged.
     */
    override fun onPressedChanged(active: Boolean): Boolean {
        if (active) {
            videoController.start()
        } else {
            videoController.endSession()
        }
        viewabilityTracker.onPressedChanged(active)
        return active
    }

    /**
     * A pending impression is reported only if the ad has not logged one yet. The verification
     * impression is tracked whenever flintAd exists.
     */
    override fun onPressed() {
        adItem.flintAd?.let {
            if (!it.impressionLogged) {
                AdManager.reportPendingImpression()
            }
            verificationSession?.trackImpression()
        }
    }

    /**
     * Logs the viewed metric with the press duration, then finishes the verification session and
     * drops it. A new session is created only by the next bindAd.
     */
    override fun onReleased(duration: Long) {
        adItem.adMetricValues?.viewed?.let {
            AdManager2.logAdMetricWithValue(it, duration, null, null, adManager.isFromBriefing())
        }
        verificationSession?.finish()
        verificationSession = null
    }

    override fun getCollapseDistance(): Int = collapseDistance

    /**
     * dragAmount runs from 0 (expanded) to 1 (collapsed). The scale falls linearly, so at 1 it is
     * 1 - 0.5 = 0.5, the half-height video that onMeasure reserves in the collapsed strip.
     */
    override fun onSlide(dragAmount: Float) {
        if (lastCollapseFraction == dragAmount) {
            return // avoid repeated updates
        } else {
            lastCollapseFraction = dragAmount
        }
        val fullFraction = 0.5f
        val mediaFraction = 0.1f
        val closeFraction = 0.9f
        val scaleFraction = -fullFraction * dragAmount + 1f
        // The caption fades out over the first tenth of the slide, the close button fades in over the last tenth
        val captionAlpha = 1f - dragAmount.coerceAtMost(mediaFraction).inverseLerp(0f, mediaFraction)
        val closeAlpha = dragAmount.coerceAtLeast(closeFraction).inverseLerp(closeFraction, 1f)
        // Label, CTA and info follow the caption's fade inside [0, 0.1] and the close button's
        // fade inside [0.9, 1], and stay at alpha 0 in between. At 0.5, for example, they are
        // fully hidden.
        val visibilityFraction = if (0f <= dragAmount && dragAmount <= mediaFraction) {
            captionAlpha
        } else if (closeFraction <= dragAmount && dragAmount <= 1f) {
            closeAlpha
        } else 0f
        videoContainer.scaleX = scaleFraction
        videoContainer.scaleY = scaleFraction
        videoContainer.translationY = dragAmount * mediaTranslateY
        progressBar.scaleX = scaleFraction
        progressBar.translationY = dragAmount * progressTranslateY
        // Children already GONE (for instance an absent caption or CTA) are skipped, so sliding
        // never brings them back.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = captionAlpha
            captionView.visibility = if (captionAlpha == 0f) View.INVISIBLE else View.VISIBLE
        }
        if (labelView.visibility != View.GONE) {
            // The label switches to its collapsed position and scale in one step past 0.5. Its
            // alpha is 0 there, so the jump is not visible.
            labelView.translationX = if (dragAmount <= fullFraction) 0f else floatDisplayOffsetX
            labelView.translationY = if (dragAmount <= fullFraction) 0f else floatDisplayOffsetY
            labelView.scaleX = if (dragAmount <= fullFraction) 1f else collapsedScale
            labelView.scaleY = if (dragAmount <= fullFraction) 1f else collapsedScale
            labelView.alpha = visibilityFraction
        }
        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = dragAmount * ctaOffsetY
            ctaView.alpha = visibilityFraction
            ctaView.visibility = if (visibilityFraction == 0f) View.INVISIBLE else View.VISIBLE
        }
        if (showReportButton) {
            infoButton.translationY = dragAmount * infoOffsetY
            infoButton.alpha = visibilityFraction
            infoButton.visibility = if (visibilityFraction == 0f) View.INVISIBLE else View.VISIBLE
        }
        closeButton.alpha = closeAlpha
        closeButton.visibility = if (closeAlpha == 0f) View.INVISIBLE else View.VISIBLE
    }

    override fun getView(): AdFloaterView = self

    /** AdManager's name for [bindAd]. */
    fun bind(adManager: AdManager, section: Section, ad: Ad, autoPlay: Boolean) = bindAd(adManager, section, ad, autoPlay)

    /**
     * Clears the previous playback and progress first. With no item it returns before touching
     * adItem. With no media file it stops after setting adItem and section, leaving playback,
     * tracking and text unbound.
     */
    fun bindAd(adManager: AdManager, section: Section, ad: Ad, autoPlay: Boolean = false) {
        videoController.clear()
        lastPlayProgress = 0f
        adItem = ad.item ?: return
        this.section = section
        // Only the first creative's linear media files are considered, and selectMediaFile picks
        // the one whose URI is played.
        VastParser.selectMediaFile(adItem.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)?.uri?.let {
            videoUrl = it
            videoController.bind(it, adItem.mimeType, videoListener)
            this.autoPlay = autoPlay
            this.adManager = adManager
            firedQuartileMetrics = adManager.getFiredQuartileMetrics(ad)
            val verificationScripts = adItem.flintAd?.vendor_verification_scripts
            val impressionLogged = adItem.flintAd?.impressionLogged ?: false
            // A verification session is created only when vendor scripts exist and no impression
            // has been logged yet; otherwise the field is set to null.
            verificationSession = if (verificationScripts != null && !impressionLogged) {
                ViewabilityTracker.create(videoPlayerView, context, verificationScripts)
            } else null
            captionView.setTextOrHide(adItem.caption)
            // The CTA text falls back to callToActionText when cta_text is null.
            ctaView.setTextOrHide(adItem.cta_text ?: adItem.callToActionText)
            infoButton.visibility = if (showReportButton) View.VISIBLE else View.GONE
        }
    }

    /**
     * The video is sized to 16:9 of the width left after padding and margins; for example, 720 px
     * gives 720 / (16/9) = 405 px of height. The total height stacks video, progress bar, caption,
     * the tallest of CTA, label and info, and padding. The close button is measured but adds no
     * height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val videoContainerParams = videoContainer.layoutParams as MarginLayoutParams
        val videoWidth = width - paddingLeft - paddingRight - videoContainerParams.leftMargin - videoContainerParams.rightMargin
        videoContainer.measure(
                MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((videoWidth / (16f / 9f)).roundToInt(), MeasureSpec.EXACTLY))
        val helper = AbstractAdContainer
        var totalHeight = helper.getHeightWithMargins(videoContainer)
        measureChildSimple(progressBar, widthMeasureSpec, heightMeasureSpec)
        totalHeight += helper.getHeightWithMargins(progressBar)
        measureChildSimple(captionView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += helper.getHeightWithMargins(captionView)
        measureChildSimple(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(infoButton, widthMeasureSpec, heightMeasureSpec)
        // The label may use only the width left after the CTA and info button, which are passed as
        // width already used.
        measureChildWithMargins(labelView, widthMeasureSpec, helper.getWidthWithMargins(ctaView) + helper.getWidthWithMargins(infoButton), heightMeasureSpec, 0)
        totalHeight += maxOf(helper.getHeightWithMargins(ctaView), maxOf(helper.getHeightWithMargins(labelView), helper.getHeightWithMargins(infoButton)))
        measureChildSimple(closeButton, widthMeasureSpec, heightMeasureSpec)
        totalHeight += paddingTop + paddingBottom
        // Keeps a strip of gap + half the video height + progress bar + gap. For example, total
        // 900, video 405, progress 8 and gap 16 give 900 - (16 + 202 + 8 + 16) = 658.
        collapseDistance = totalHeight - (gapPx + (videoContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + gapPx)
        // Top-left pivots make the video and progress bar shrink toward the left. The label pivots
        // on its right-middle point, using width and height from the last layout, which are 0
        // before the first layout.
        videoContainer.pivotX = 0f
        videoContainer.pivotY = 0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2f
        progressBar.pivotX = 0f
        setMeasuredDimension(width, totalHeight)
    }

    /**
     * Stacks video, progress bar and caption from the top. The bottom row puts the label on the
     * left, the info button on the right and the CTA to the left of the value returned for the
     * info button. The collapse targets are then derived from these positions.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(@Suppress("UNUSED_PARAMETER") changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val contentHeight = bottom - top
        val contentBottom = contentHeight - paddingBottom
        val helper = AbstractAdContainer
        var verticalOffset = paddingTop
        verticalOffset += helper.layoutFromTop(videoContainer, verticalOffset, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        verticalOffset += helper.layoutFromTop(progressBar, verticalOffset, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        verticalOffset += helper.layoutFromTop(captionView, verticalOffset, contentLeft, contentRight, Gravity.LEFT)
        helper.layoutFromLeft(labelView, contentLeft, verticalOffset, contentBottom, Gravity.CENTER_VERTICAL)
        val ctaRight = contentRight - helper.layoutFromRight(infoButton, contentRight, verticalOffset, contentBottom, Gravity.CENTER_VERTICAL)
        helper.layoutFromRight(ctaView, ctaRight, verticalOffset, contentBottom, Gravity.CENTER_VERTICAL)
        val bottomRowHeight = maxOf(labelView.height, closeButton.height)
        // The close button's top sits at collapseDistance, centered vertically within the taller
        // of the label and close button, so it lands in the collapsed strip.
        helper.layoutFromTop(closeButton, collapseDistance + (bottomRowHeight - closeButton.height) / 2, contentLeft, contentRight, Gravity.RIGHT)
        // At drag 1, this moves the video's top to gapPx below collapseDistance.
        mediaTranslateY = (gapPx + collapseDistance - videoContainer.top).toFloat()
        // At drag 1, this puts the progress bar's bottom gapPx above the view's bottom.
        progressTranslateY = (contentHeight - gapPx - progressBar.bottom).toFloat()
        // These move the label so its right edge meets the close button's left and it is centered
        // in the collapsed bottom row.
        floatDisplayOffsetX = (closeButton.left - labelView.right).toFloat()
        floatDisplayOffsetY = (collapseDistance + (bottomRowHeight - labelView.height) / 2 - labelView.top).toFloat()
        // Width left beside the half-size video and two gaps. If the label is wider, it is scaled
        // to fit: an available width of 300 with a label width of 400 gives 0.75.
        val availableWidth = closeButton.left - left - videoContainer.width * 0.5f - gapPx * 2
        collapsedScale = if (availableWidth < labelView.width) {
            availableWidth / labelView.width
        } else 1f

        // At drag 1, these place the CTA's and info button's bottoms gapPx above the view's
        // bottom.
        ctaOffsetY = (contentHeight - gapPx - ctaView.bottom).toFloat()
        infoOffsetY = (contentHeight - gapPx - infoButton.bottom).toFloat()
    }

    /**
     * The listener receives the ad's position when the close button is tapped, when progress
     * reaches exactly 100, or when the expanded player reports completed playback.
     */
    override fun setOnFloaterDismissListener(dismissListener: FloaterDismissListener?) {
        this.dismissListener = dismissListener
    }
}
