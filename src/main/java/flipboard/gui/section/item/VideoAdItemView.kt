/*
 * Shows a feed video ad in one of two forms: a VAST ad with its own footer, label, caption and
 * call-to-action button, or a plain promoted video with a title, description and call to action.
 * bind stores the item, picks the VAST or plain path, applies the theme, fills the views and opens
 * a viewability session. onMeasure then settles orientation and the video URL, loads the video and
 * wires the click handlers, and onLayout places the children for the same case. Video state events
 * drive the spinner, the controls, the seek on resume and the poster fallback, while onPressed and
 * onReleased bracket each visible period for metric reporting.
 */
package flipboard.gui.section.item

import ads.VastParser
import ads.ViewabilityTracker
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.util.getThemeData
import extensions.parseColor
import app.util.setTextOrHide
import flipboard.gui.AbstractAdContainer
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.board.AdHelper
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Vast.MediaFile
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicInteger
import rx.ResultSubscriber
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.string as StringRes
import kj.ImageLoader
import app.feed.ItemNavigator
import app.feed.PressTracker
import app.feed.bindToView
import app.feed.getActivity
import app.feed.recordExceptionWithDefaults
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Implements PressTracker.Listener so that the tracker held in visibilityTracker can call
 * onPressed and onReleased as setActive toggles.
 */
class VideoAdItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractAdContainer(context, attrs, defStyle), SectionItemView, PressTracker.Listener {

    /**
     * When true and the video is not vertical, theme colors, the blend button background and the
     * padded, centered VAST layout are used in place of the item's own colors.
     */
    private var blend: Boolean = false
    /**
     * Subscription that counts clickedAds emissions between onPressed and onReleased; onReleased
     * disposes and clears it.
     */
    private var durationDisposable: Disposable? = null
    private var active: Boolean = false
    /**
     * Null until bind. Most methods read it through safe calls, so before binding they do nothing
     * or fall back to defaults.
     */
    var feedItem: FeedItem? = null
    private val promotedLabelBinding = ViewBindings.bindView<FLTextView>(this, IdRes.video_ad_promoted_label)
    private val promotedLabel by promotedLabelBinding
    private val videoFrameBinding = ViewBindings.bindView<FrameLayout>(this, IdRes.video_ad_frame)
    private val videoFrame by videoFrameBinding
    private val videoTextBinding = ViewBindings.bindView<LinearLayout>(this, IdRes.video_ad_text)
    private val videoText by videoTextBinding
    private val playButtonBinding = ViewBindings.bindView<ImageView>(this, IdRes.video_ad_play_button)
    private val playButton by playButtonBinding
    private val videoViewBinding = ViewBindings.bindView<FLFlippableVideoView>(this, IdRes.video_ad_video_view)
    private val videoView by videoViewBinding
    private val progressBarBinding = ViewBindings.bindView<ProgressBar>(this, IdRes.video_ad_progress_bar)
    private val progressBar by progressBarBinding
    private val fallbackImageBinding = ViewBindings.bindView<FLMediaView>(this, IdRes.video_ad_fallback_image)
    private val fallbackImage by fallbackImageBinding
    private val titleBinding = ViewBindings.bindView<FLTextView>(this, IdRes.video_ad_title)
    val title by titleBinding
    private val descriptionBinding = ViewBindings.bindView<FLTextView>(this, IdRes.video_ad_description)
    val description by descriptionBinding
    private val callToActionBinding = ViewBindings.bindView<FLTextView>(this, IdRes.video_ad_call_to_action)
    private val callToActionView by callToActionBinding
    private val vastCallToActionBinding = ViewBindings.bindView<TextView>(this, IdRes.vast_call_to_action_button)
    private val vastCallToActionButton by vastCallToActionBinding
    private val vastLabelBinding = ViewBindings.bindView<TextView>(this, IdRes.vast_label)
    private val vastLabel by vastLabelBinding
    private val captionTextBinding = ViewBindings.bindView<TextView>(this, IdRes.vast_caption)
    private val captionTextView by captionTextBinding
    private val vastFooterBinding = ViewBindings.bindView<View>(this, IdRes.vast_footer)
    private val vastFooterLayout by vastFooterBinding
    /**
     * Null when the ad has no vendor verification scripts. Plain ads get a fresh session after
     * each release, while VAST ads finish theirs on detach.
     */
    private var verificationSession: ViewabilityTracker? = null
    /**
     * Offset in milliseconds to seek to at the next Prepared state. A value of -1 (or 0) means
     * playback starts normally. It is set by taps and by the inline player's result.
     */
    private var resumePosition = -1
    private val visibilityTracker = PressTracker(this)
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Set in bind from whether the item carries VAST data; it selects nearly every branch in this
     * class.
     */
    private var isVastAd = false
    /**
     * Recomputed in onMeasure when the size changes; it steers cropping, the foreground, the theme
     * and the layout.
     */
    private var vertical = false
    /**
     * Resolved in onMeasure. When it is null, the fallback image is shown and no tap-to-play or
     * auto-start is wired.
     */
    private var videoUrl: String? = null
    /**
     * One flag per playback milestone, so each milestone is reported once. The array is passed to
     * trackPlaybackPercent and to the inline player, and it is replaced by the array the player
     * returns.
     */
    private var firedQuartileMetrics = booleanArrayOf(false, false, false, false, false)
    /**
     * Reset in onPressed, incremented for each clickedAds emission that is this item's ad, and
     * reported with the viewed metric in onReleased.
     */
    private val impressionCount = AtomicInteger(0)

    // Tells the verification session once the whole video has been buffered.
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            verificationSession?.setBufferingComplete(true)
        }
    }

    override fun getView(): VideoAdItemView = this

    override fun getItem(): FeedItem? = this.feedItem

    var section: Section? = null

    /**
     * Reapplies the theme at once so that colors follow the new mode without waiting for a rebind.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyTheme()
    }

    /**
     * The selected media file's URI wins; the item's own videoUrl is used when there is no media
     * file or its URI is null.
     */
    private fun resolveVideoUrl(mediaFile: MediaFile?): String? {
        if (mediaFile != null) {
            mediaFile.getUri()?.let { return it }
        }
        val posterImage = feedItem?.posterImage
        return feedItem?.videoUrl
    }

    /**
     * A media file counts as vertical when it is taller than wide, or when its height-to-width
     * ratio is within 0.2 of the view's ratio. For example, a 1920x1080 file has a ratio of
     * 0.5625, and in a 1000x560 view (ratio 0.56) it still returns true. Blend mode never counts a
     * media file as vertical. Without a media file, the item's video info flag decides.
     */
    private fun isVertical(mediaFile: MediaFile?, viewWidth: Int, viewHeight: Int): Boolean {
        if (mediaFile != null) {
            if (!blend) {
                val f1 = mediaFile.getHeight().toFloat() / mediaFile.getWidth().toFloat()
                if (f1 > 1.0f || Math.abs(viewHeight.toFloat() / viewWidth.toFloat() - f1) < 0.2f) return true
            }
        } else {
            videoInfo?.let { if (it.vertical) return true }
        }
        return false
    }

    /**
     * Only plain ads have this text block. Its text sizes and padding switch between the small and
     * normal dimensions, and it is then measured so that onMeasure can read its height.
     */
    private fun layoutTextSizes(compact: Boolean, widthMeasureSpec: Int, availableHeight: Int) {
        if (!isVastAd) {
            var titleSize: Int
            var bodySize: Int
            var paddingH: Int
            var paddingV: Int
            if (compact) {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_ad_title_text_size_small)
                bodySize = resources.getDimensionPixelSize(DimenRes.video_ad_body_text_size_small)
                paddingH = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_horizontal_small)
                paddingV = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_vertical_small)
            } else {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_ad_title_text_size)
                bodySize = resources.getDimensionPixelSize(DimenRes.video_ad_body_text_size)
                paddingH = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_horizontal)
                paddingV = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_vertical)
            }
            title.setTextSizeCompat(0, titleSize)
            description.setTextSizeCompat(0, bodySize)
            callToActionView.setTextSizeCompat(0, bodySize)
            videoText.setPadding(paddingH, paddingV, paddingH, paddingV)
            // Mode 0 is MeasureSpec.UNSPECIFIED, so the text block takes its natural height, with
            // availableHeight passed only as a hint.
            measureChildSimple(videoText, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(availableHeight, 0))
        }
    }

    /**
     * Runs only for blend, non-vertical VAST views; otherwise the colors from the layout stay as
     * they are.
     */
    private fun applyVastColors() {
        if (blend && !vertical) {
            val ctx = context
            vastCallToActionButton.setTextColor(ctx.getThemeData(ColorRes.textAccent))
            vastCallToActionButton.setBackgroundResource(DrawableRes.vast_cta_button_background_blend)
            vastLabel.setTextColor(ctx.getThemeData(ColorRes.textAccent))
            captionTextView.setTextColor(ctx.getThemeData(ColorRes.textPrimary))
        }
    }

    /**
     * Runs from onMeasure on every size change. Each setter replaces the previous listener, so
     * handlers are not stacked.
     */
    private fun setupClickListeners() {
        if (isVastAd && videoUrl != null) {
            // A VAST tap with a video pauses inline playback and opens the inline player at the
            // current offset, then reports tap-to-expand tracking.
            setOnClickListener {
                val accessor = FlipboardManager.instance
                val netAvail = accessor.networkManager.isConnected
                if (netAvail) {
                    videoView.pausePlayback()
                    val duration = videoView.getDuration()
                    // Within 500 ms of the end the video restarts instead. For example, duration
                    // 30000 and position 29700 leave 300 ms, so resumePosition becomes -1.
                    val nearEnd = duration - videoView.getCurrentPosition() < 500
                    resumePosition = if (duration <= 0 || nearEnd) -1 else videoView.getCurrentPosition()
                    val act = getActivity()
                    ItemNavigator.startInlineVideo(
                        act, this, feedItem, videoUrl, videoInfo?.metric_values,
                        vertical, resumePosition, firedQuartileMetrics, section
                    ) { intent ->
                        if (intent != null) {
                            // The player hands back its milestone flags and seek offset, so
                            // reporting and playback continue here without repeating milestones.
                            val extras = intent.extras
                            if (extras != null) {
                                extras.getBooleanArray("video_fired_imp")?.let {
                                    firedQuartileMetrics = it
                                }
                                resumePosition = extras.getInt("vast_seek_to")
                            }
                        }
                    }
                    val metricValues = feedItem?.adMetricValues
                    val ad = feedItem?.flintAd
                    AdHelper.fireTapToExpandTracking(metricValues, ad, verificationSession, VastParser.getTrackingEvents(feedItem?.vast), false)
                } else {
                    // Without a connection only a short toast is shown and playback stays as it
                    // was.
                    Toast.makeText(context, StringRes.network_unavailable, 0).show()
                }
            }
            // Each progress report goes to trackPlaybackPercent with the shared milestone flags.
            // When progress reaches 100, the play button is shown again through runOnUiThread.
            videoView.setDurationCallback { progress ->
                AdHelper.trackPlaybackPercent(
                    feedItem, progress, videoInfo?.metric_values, verificationSession,
                    videoView.getDuration().toFloat(), context, VastParser.getTrackingEvents(feedItem?.vast),
                    firedQuartileMetrics, false, false
                )
                if (progress == 100) {
                    FlipboardManager.instance.runOnUiThread {
                        playButton.visibility = View.VISIBLE
                    }
                }
            }
            // Replay after completion hides the button and restarts the inline video.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.startPlayback()
            }
        } else {
            // A plain ad's video frame opens the full-screen ad player from its video info, then
            // reports tap-to-expand tracking.
            if (videoUrl != null) {
                videoFrame.setOnClickListener {
                    videoInfo?.let {
                        ItemNavigator.startAdVideo(context, it, section)
                    }
                    val metrics = feedItem?.adMetricValues
                    AdHelper.fireTapToExpandTracking(metrics, feedItem?.flintAd, fromFullscreen = false)
                }
            }
            // The whole cell and the text block share one listener that logs the click and then
            // hands the ad's source URL to handleAdClick.
            val listener = View.OnClickListener {
                AdManager2.logAdClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                val act = getActivity()
                AdManager2.handleAdClick(act, section, feedItem?.flintAd, feedItem?.sourceURL)
            }
            setOnClickListener(listener)
            videoText.setOnClickListener(listener)
        }
    }

    /**
     * Blend mode with a non-vertical video uses the theme's text and background colors with the
     * bold face. Otherwise the item's textColor and backgroundColor apply, falling back to the
     * theme text color and black, with the bold serif face. vertical comes from the last measure,
     * so a theme applied before the first measure treats the video as not vertical.
     */
    private fun applyTheme() {
        val textColorValue: Int
        val backgroundColorValue: Int
        if (blend && !vertical) {
            val ctx = context
            textColorValue = ctx.getThemeData(ColorRes.textPrimary)
            backgroundColorValue = ctx.getThemeData(ColorRes.background)
            title.setTypeface(FlipboardManager.instance.boldTypeface)
        } else {
            val color = feedItem?.textColor
            textColorValue = color?.parseColor() ?: context.getThemeData(ColorRes.textPrimary)
            val bgColor = feedItem?.backgroundColor
            backgroundColorValue = bgColor?.parseColor() ?: Color.BLACK
            title.setTypeface(FlipboardManager.instance.boldSerifTypeface)
        }
        title.setTextColor(textColorValue)
        description.setTextColor(textColorValue)
        callToActionView.setTextColor(textColorValue)
        promotedLabel.setTextColor(textColorValue)
        videoFrame.setBackgroundColor(backgroundColorValue)
        videoView.setBackgroundColor(backgroundColorValue)
        setBackgroundColor(backgroundColorValue)
    }

    /**
     * Returns early and leaves any earlier session in place when the ad has no verification
     * scripts. VAST ads track only the video view; plain ads track the whole cell.
     */
    fun createVerificationSession() {
        val scripts = feedItem?.flintAd?.vendor_verification_scripts ?: return
        val trackedView: ViewGroup = if (isVastAd) videoView else this
        verificationSession = ViewabilityTracker.Companion.create(trackedView, context, scripts)
    }

    override fun setPosition(offset: Int): Boolean = false

    /**
     * Every call goes to the press tracker, even when the value has not changed. The requested
     * value is returned.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.onPressedChanged(active)
        if (this.active != active) {
            this.active = active
        }
        return active
    }

    override fun onReleased(durationMs: Long) {
        // The loop metric is reported as getLoopCount() + 1, and the count is then reset so the
        // next visible period starts from zero.
        val loops = videoInfo?.metric_values?.getLoops()
        if (loops != null && videoView.visibility == View.VISIBLE) {
            val l1 = videoView.getLoopCount().toLong() + 1
            AdManager2.logAdMetricAt(loops, l1, feedItem?.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        if (isVastAd) {
            videoInfo?.metric_values?.getPlayback_duration()?.let { playbackDuration ->
                val totalWatchedTime = videoView.getTotalWatchedTime()
                // Watched time is reported only when it exceeds 1, which skips periods where the
                // VAST video barely played.
                if (totalWatchedTime > 1L) {
                    AdManager2.logAdMetricAt(playbackDuration, totalWatchedTime, feedItem?.flintAd, false, null, false)
                }
            }
        }
        feedItem?.adMetricValues?.getViewed()?.let { viewedMetric ->
            val impressions = impressionCount.get()
            // A count of zero is sent as null, not as 0.
            AdManager2.logAdMetricWithValue(viewedMetric, durationMs, null, if (impressions != 0) impressions else null, false)
        }
        durationDisposable?.dispose()
        durationDisposable = null
        // Plain ads close the session and open a new one so the next press starts fresh. VAST
        // sessions stay open until the view is detached.
        if (!isVastAd) {
            verificationSession?.finish()
            createVerificationSession()
        }
    }

    /**
     * The order matters: the theme and texts are set first, then the viewability session is
     * created, because it depends on isVastAd, which is set just above.
     */
    override fun bind(section: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        videoInfo = item.getVideoInfo()
        isVastAd = this.feedItem?.vast != null
        applyTheme()
        if (isVastAd) {
            // Invisible rather than gone, so the footer keeps its place; state events or the
            // fallback make it visible.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // The item's reason text replaces the default promoted label when it has one.
            val reasonText = item.getReason()?.getText()
            if (reasonText != null) {
                promotedLabel.text = reasonText
            } else {
                promotedLabel.text = context.getString(StringRes.promoted_label)
            }
        }
        populateViews()
        createVerificationSession()
        videoView.setOnBufferingUpdateListener(bufferingListener)
        setTag(item)
    }

    /**
     * VAST items fill the label, the caption and a non-looping video's call-to-action button.
     * Plain items fill the title, description and call to action. Both prefer cta_text over
     * callToActionText.
     */
    private fun populateViews() {
        val r = feedItem ?: return

        if (isVastAd) {
            videoView.setLooping(false)
            val label = r.getReason()?.getText()
            setTextOrHide(vastLabel, label)
            setTextOrHide(captionTextView, r.getCaption())
            val cta = r.getCta_text() ?: r.getCallToActionText()
            setTextOrHide(vastCallToActionButton, cta)
            vastCallToActionButton.setOnClickListener {
                // The current offset is saved before leaving, unless the duration is unknown, so
                // playback can resume at the Prepared state.
                resumePosition = if (videoView.getDuration() <= 0) -1 else videoView.getCurrentPosition()
                AdManager2.logAdClick(feedItem?.clickValue, VastParser.getClickTrackingUrls(feedItem?.vast), feedItem?.flintAd, false)
                val act = getActivity()
                AdManager2.handleAdClick(act, section, feedItem?.flintAd, VastParser.getClickThroughUrl(feedItem?.vast))
            }
        } else {
            title.text = r.getTitle()
            description.text = r.getDescription()
            val cta = r.getCta_text() ?: r.getCallToActionText()
            setTextOrHide(callToActionView, cta)
        }
    }

    /**
     * Used when the video fails or has no URL. It loads the poster's medium image and hides the
     * video and spinner. VAST ads get their footer, and plain ads get the play button.
     */
    private fun showFallbackImage() {
        val ctx = context
        val imageUrl = feedItem?.posterImage?.getMediumURL()
        ImageLoader.newRequestBuilder(ctx).withItemImageUrl(imageUrl).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Called on Playing, Paused and Stopped. It sets the same controls as the fallback and always
     * hides the spinner.
     */
    private fun updateControlVisibility() {
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Starts the viewability session; only plain ads record the impression here. It then restarts
     * the click count for this press.
     */
    override fun onPressed() {
        verificationSession?.start()
        if (!isVastAd) {
            verificationSession?.trackImpression()
        }
        impressionCount.set(0)
        durationDisposable = AdManager2.clickedAds.doOnNext { ad ->
            if (ad === feedItem?.flintAd) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun isSticky(): Boolean = false

    /**
     * When a video URL is known, every NetworkAvailable emission starts playback. The subscription
     * is tied to this view through bindToView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            val accessor = FlipboardManager.instance
            val status = accessor.networkManager.networkStates()
            val online = status.filter { it is NetworkAvailable }
            online.bindToView(this).subscribe {
                videoView.startPlayback()
            }
        }
    }

    /**
     * Only VAST sessions end on detach; plain ad sessions are finished in onReleased.
     */
    override fun onDetachedFromWindow() {
        if (isVastAd) {
            verificationSession?.finish()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Applies the default theme before any bind and ORs 0x8 into the call-to-action's paint flags.
     * It then maps video states to UI changes for the life of the view.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyTheme()
        val flags = callToActionView.paintFlags
        callToActionView.paintFlags = flags or 0x8
        videoView.getVideoStateObservable()
            .doOnNext { event ->
                when (event.state) {
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Stopped -> updateControlVisibility()
                    FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.VideoState.Prepared -> {
                        // The saved offset is applied once and then cleared, so later preparations
                        // start from the beginning.
                        if (resumePosition > 0) {
                            videoView.seekTo(resumePosition)
                            resumePosition = -1
                        }
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        recordExceptionWithDefaults(IllegalStateException("Error playing video"))
                        // Failures are recorded. The fallback appears only when a poster image
                        // exists; otherwise the failed video view stays.
                        if (feedItem?.posterImage != null) {
                            showFallbackImage()
                        }
                    }
                    else -> { }
                }
            }
            .subscribe(ResultSubscriber())
    }

    /**
     * VAST ads use their own branch and return early. Vertical videos fill the cell with the
     * footer pinned to the bottom. Non-blend videos are centered together with the footer. Blend
     * videos stack the label, video and footer in the center.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val containerW = right - left
        val leftPad = getPaddingLeft()
        val rightPad = containerW - getPaddingRight()
        val containerH = bottom - top

        val helper = flipboard.gui.MarginViewGroup.Companion
        if (isVastAd) {
            if (vertical) {
                val paddingBottom = getPaddingBottom()
                val top2 = containerH - paddingBottom
                helper.layoutChildFromBottom(vastFooterLayout, top2, leftPad, rightPad, 16)
                helper.layoutChild(videoFrame, 0, 0, containerW, 17)
            } else {
                if (!blend) {
                    val dim1 = videoView.getMeasuredHeight()
                    val dim2 = vastFooterLayout.getMeasuredHeight()
                    // The video and footer are centered as one block. For example, with a height
                    // of 1000, a 600 video and a 100 footer, the block starts at 150.
                    val centerH = (containerH - (dim1 + dim2)) / 2
                    helper.layoutChild(videoFrame, centerH, 0, containerW, 17)
                    // The footer sits right under the scaled video, not under the whole video view.
                    val scaledY = (videoView.getMeasuredHeight() - videoView.getScaledHeight()) / 2
                    // With a scaled height of 400, scaledY is 100, so the footer's top is 150 +
                    // 600 - 100 = 650, which is the bottom edge of the visible picture.
                    val nextTop = centerH + videoView.getMeasuredHeight() - scaledY
                    helper.layoutChild(vastFooterLayout, nextTop, 0, containerW, 17)
                } else {
                    val pad = getResources().getDimensionPixelSize(DimenRes.vast_blend_padding)
                    val padVert = getResources().getDimensionPixelSize(DimenRes.vast_blend_padding_vertical)
                    // Padding is applied here during layout and is reapplied on every layout pass.
                    setPadding(pad, padVert, pad, padVert)
                    vastFooterLayout.setPadding(0, pad, 0, 0)
                    var totalH = videoFrame.getMeasuredHeight() + vastFooterLayout.getMeasuredHeight()
                    if (promotedLabel.getVisibility() != View.GONE) {
                        totalH += promotedLabel.getMeasuredHeight()
                    }
                    val centerHVast = (containerH - totalH) / 2
                    var childLayoutTop = centerHVast
                    // layoutChild's return value is added to the running top so that each child
                    // starts below the previous one.
                    childLayoutTop += helper.layoutChild(promotedLabel, centerHVast, 0, containerW, 16)
                    childLayoutTop += helper.layoutChild(videoFrame, childLayoutTop, 0, containerW, 17)
                    helper.layoutChild(vastFooterLayout, childLayoutTop, 0, containerW, 17)
                }
            }
            return
        }

        // Plain ads put the promoted label at the top. Vertical videos fill the cell with the text
        // pinned an offset above the bottom; other videos sit under the label with the text below
        // them.
        helper.layoutChild(promotedLabel, 0, leftPad, rightPad, 0)
        if (vertical) {
            val dim3 = getResources().getDimensionPixelSize(DimenRes.video_ad_vertical_text_bottom_offset)
            val top3 = containerH - dim3
            helper.layoutChildFromBottom(videoText, top3, leftPad, rightPad, 16)
            helper.layoutChild(videoFrame, 0, 0, containerW, 17)
        } else {
            val labelHeight = helper.heightWithMargins(promotedLabel)
            // The text's top is the label height plus the video frame height, each including
            // margins.
            val textTop = labelHeight + helper.heightWithMargins(videoFrame)
            helper.layoutChild(videoText, textTop, leftPad, rightPad, 16)
            helper.layoutChild(videoFrame, promotedLabel.getBottom(), 0, containerW, 17)
        }
    }

    /**
     * The work that depends on size (orientation, URL, cropping, listeners, colors) runs only when
     * the size differs from the last measured size. Sizing of the label, footer, text and video
     * frame runs on every pass.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        val vast = feedItem?.vast
        val creative = vast?.ad?.creatives?.firstOrNull()
        val mediaFiles = creative?.linear?.mediaFiles
        val mediaFile = VastParser.selectMediaFile(mediaFiles)
        var compact = false
        if (parentWidth != getMeasuredWidth() || parentHeight != getMeasuredHeight()) {
            vertical = isVertical(mediaFile, parentWidth, parentHeight)
            videoUrl = resolveVideoUrl(mediaFile)
            // VAST videos crop only when vertical, and plain videos crop only when not vertical.
            videoView.setCropToFit(if (isVastAd) vertical else !vertical)
            if (vertical) {
                videoView.setForeground(ContextCompat.getDrawable(context, ColorRes2.video_ad_vertical_foreground))
            }
            val url = videoUrl
            if (url != null) {
                videoView.setVideoUrl(url)
            } else {
                recordExceptionWithDefaults(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            setupClickListeners()
            applyVastColors()
        }

        measureChildSimple(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        var h = parentHeight
        val footerHeight = vastFooterLayout.getMeasuredHeight()
        // h is the height left for the video and text after the footer, and then after a visible
        // label.
        h -= footerHeight

        val promoIsVisible = if (isVastAd) {
            val promoHeight = promotedLabel.getMeasuredHeight()
            // For example, with parentHeight 1000, a footer of 100 and a label of 50, (900 - 50) *
            // 1.6 = 1360 > 1000, so a VAST label shows the item's title. Without a title, or in
            // shorter cells, the label is gone.
            val promoOffset = (h - promoHeight) * 1.6 > parentHeight
            val hasFeedTitle = feedItem?.getTitle() != null
            promoOffset && hasFeedTitle
        } else {
            false
        }
        if (isVastAd) {
            if (promoIsVisible) {
                val promotedText = feedItem?.getTitle()
                promotedLabel.setText(promotedText)
            } else {
                promotedLabel.setVisibility(View.GONE)
            }
        }

        if (promotedLabel.getVisibility() != View.GONE) {
            h -= promotedLabel.getMeasuredHeight()
        }

        // 80% of the remaining height caps the size of a square plain video.
        val footerVal = (h * 0.8).toInt()
        val childHeight: Int
        val childWidth: Int
        if (vertical) {
            childWidth = parentWidth
            childHeight = parentHeight
        } else if (blend) {
            childWidth = parentWidth
            childHeight = h
        } else if (!isVastAd) {
            // Square video; shrinks and uses the compact text sizes when the width does not fit.
            compact = parentWidth > footerVal
            // For example, if h is 1000, the cap is 800: a width of 900 gives an 800x800 video
            // with compact text, and a width of 700 gives 700x700 with normal text.
            childWidth = if (compact) footerVal else parentWidth
            childHeight = childWidth
        } else {
            // The VAST height follows the media file's aspect ratio, capped at h. For example, a
            // 1280x720 file in a 1080-wide cell gives 1080 / 1.78 ≈ 607. Without a media file the
            // ratio is 1.
            val aspectRatio = mediaFile?.let { it.getWidth().toFloat() / it.getHeight().toFloat() } ?: 1.0f
            childHeight = Math.min((parentWidth / aspectRatio).toInt(), h)
            childWidth = parentWidth
        }
        // The text is measured first because its height decides below whether the video has to
        // shrink.
        layoutTextSizes(compact, widthMeasureSpec, h)
        val childWidthSpec = View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY)
        val childHeightSpec: Int
        // When the text, video and label do not fit a non-vertical cell, the compact text sizes
        // are applied again and the video gets whatever height the text and footer leave.
        if (!vertical && parentHeight <= videoText.getMeasuredHeight() + childHeight + promotedLabel.getMeasuredHeight()) {
            layoutTextSizes(true, widthMeasureSpec, h)
            val remain = h - videoText.getMeasuredHeight()
            val footerMeasuredHeight = vastFooterLayout.getMeasuredHeight()
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(remain - footerMeasuredHeight, View.MeasureSpec.EXACTLY)
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY)
        }
        measureChildSimple(videoFrame, childWidthSpec, childHeightSpec)
        // The cell always takes the full size it was offered, whatever size its children were
        // given.
        setMeasuredDimension(parentWidth, parentHeight)
    }
}
