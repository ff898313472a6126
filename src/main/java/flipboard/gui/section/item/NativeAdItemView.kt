/*
 * Renders one ad feed item, whether a Google Mobile Ads unified native ad, a custom-format ad, or
 * another sponsored item, from a FeedItem whose refersTo holds the ad content. bindItem picks
 * which child views show and records the media aspect ratio. onMeasure stacks the children and
 * sizes the media from that ratio, capped by the height left over. onLayout places the children in
 * one of two arrangements and also precomputes the translations and scales that applyScrollOffset
 * later applies when a Floater host slides the ad. PressTracker callbacks pause and resume video
 * and log viewed time, and wrapInNativeAdView registers the bound child views with a NativeAdView
 * wrapper, so it belongs after bindItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.R
import kj.ImageLoader
import app.feed.PressTracker
import app.feed.getActivity
import app.util.getDrawable
import app.util.getThemeData
import app.util.inverseLerp
import app.util.lerp
import app.util.setTextOrHide
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import feed.FeedItemView
import flipboard.gui.AbstractAdContainer
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.FloaterDismissListener
import flipboard.gui.board.AdHelper
import flipboard.gui.section.FeedItemUtils
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * layoutResId is inflated into this view in init. sponsoredSlugOnTop chooses between the two
 * arrangements used by onMeasure and onLayout. A non-null maxHeight replaces the parent's height
 * spec with an AT_MOST cap in onMeasure.
 */
class NativeAdItemView(
    context: Context,
    @LayoutRes layoutResId: Int,
    private val sponsoredSlugOnTop: Boolean,
    private val maxHeight: Int?
) : AbstractAdContainer(context), FeedItemView, PressTracker.Listener {

    companion object Factory {
        /**
         * Gives the view a match-parent width and a wrap-content height.
         * shouldHandleVideoPlayAndPause defaults to false here, while the field itself defaults to
         * true, so views built through this factory only pause and resume video when the caller
         * asks for it.
         */
        fun create(
            context: Context,
            @LayoutRes layoutResId: Int = R.layout.delegate_native_ad,
            sponsoredSlugOnTop: Boolean = false,
            shouldHandleVideoPlayAndPause: Boolean = false,
            maxHeight: Int? = null
        ): NativeAdItemView {
            val nativeAdItem = NativeAdItemView(context, layoutResId, sponsoredSlugOnTop, maxHeight)
            nativeAdItem.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nativeAdItem.shouldHandleVideo = shouldHandleVideoPlayAndPause
            return nativeAdItem
        }
    }

    private val titleView: TextView
    private val promotedTextView: TextView

    private val callToActionView: TextView
    private val overflowButton: View
    private val imageView: FLMediaView
    private val excerptView: TextView
    private val advertiserView: TextView
    private val dfpWrapperView: View
    private val dfpMediaView: MediaView
    private val adChoicesContainer: ViewGroup
    private val publisherLogoContainer: View
    private val publisherLogoView: ImageView
    private val playButton: ImageView
    private val muteButton: ImageView
    private val dismissButton: View
    private val backgroundView: View
    private val adChoicesIcon: ImageView
    /**
     * Gap used in onLayout to keep the shrunken call-to-action, overflow button and promoted text
     * clear of the media and of the dismiss button.
     */
    private val contentPadding: Int = resources.getDimensionPixelSize(R.dimen.padded_container_half_width)

    /**
     * Read once at construction. bindItem uses it to show or hide the overflow button, and
     * onLayout uses it to decide whether the call-to-action must be shifted past that button.
     */
    private val showOverflowButton = AdHelper.isAdReportButtonEnabled()

    /**
     * Lower bound for the media's width / height ratio; 0 means no bound.
     */
    private var minAspectRatio = 0f
    /**
     * Only chooses the fallback ratio in imageOrVideoAspectRatio when mediaAspectRatio is 0.
     */
    private var hasVideo = false

    /**
     * Set by wrapInNativeAdView. asFloaterHost hands it out as the floating view in place of this
     * view when it is set.
     */
    private var nativeAdView: NativeAdView? = null
    /**
     * adItem is the feed entry and contentItem is its refersTo. Both are lateinit, so click
     * listeners and PressTracker callbacks that read them throw if they fire before bindItem has
     * assigned them.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    /**
     * Updated by the video lifecycle callbacks. The play button reads it to choose pause or play,
     * and onReleased reads it to decide whether to resume later.
     */
    private var videoPlaying = false
    private var floaterDismissListener: FloaterDismissListener? = null
    /**
     * Set in onMeasure to the final height minus half the media wrapper's height. onLayout uses it
     * as the target row for the collapsed media and the dismiss button, and the floater host
     * reports it as its collapse distance.
     */
    private var collapseDistance = 0
    private var lastScrollOffset = 0f
    /**
     * These translation and scale fields are computed at the end of onLayout and only applied in
     * applyScrollOffset. Until the first layout they hold their identity values, so sliding before
     * layout moves nothing.
     */
    private var mediaTranslationY = 0f
    private var ctaTranslationY = 0f
    private var overflowTranslationY = 0f
    private var ctaScale = 1f
    private var overflowScale = 1f
    private var titleTranslationX = 0f
    private var titleTranslationY = 0f
    private var titleScale = 1f
    private var playButtonTranslationY = 0f

    // Callbacks for external classes
    var onPageOffsetChanged: (isVisible: Boolean) -> Unit = {}
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    /**
     * When false, onPressed and onReleased leave the video controller alone and onReleased never
     * sets shouldResumeVideo.
     */
    private var shouldHandleVideo = true
    /**
     * Starts true, so the first onPressed starts the video when video handling is on. onPressed
     * then clears it, and onReleased sets it again only if a video was playing.
     */
    var shouldResumeVideo = true
    /**
     * Receives the same pressed-state changes forwarded from onPressedChanged, with this view as
     * its listener.
     */
    private val visibilityTracker: PressTracker = PressTracker(this)

    /**
     * The image's width / height. It should be reasonably accurate. 1.91:1 is the default.
     */
    private var mediaAspectRatio = 1.91f

    /**
     * Worked example: with mediaAspectRatio 0 and a video, the ratio becomes 1.77, and with
     * minAspectRatio 1 the result is max(1, 1.77) = 1.77. With a ratio of 0.8 and minAspectRatio
     * 1, the result is 1, so the media is never taller than it is wide.
     */
    private val imageOrVideoAspectRatio: Float
        get() = with(minAspectRatio) {
            var ratio = mediaAspectRatio
            // If no aspect ratio is given, set it to something reasonable-looking.
            if (ratio == 0f) {
                ratio = if (hasVideo) 1.77f else 1.91f
            }
            Math.max(this, ratio)
        }

    /**
     * onMeasure and onLayout size and place whichever of the two media holders bindItem made
     * visible. The wrapper wins when both are visible.
     */
    private val imageOrVideoView: View
        get() = if (dfpWrapperView.visibility == View.VISIBLE) dfpWrapperView else imageView

    init {
        // Inflation has to come before the findViewById calls below, since those children only
        // exist once the layout is attached to this view.
        View.inflate(context, layoutResId, this)
        setBackgroundColor(getThemeData(context, R.attr.surface))
        titleView = findViewById(R.id.constructed_native_ad_title) as TextView
        promotedTextView = findViewById(R.id.constructed_native_ad_promoted_text) as TextView
        callToActionView = findViewById(R.id.constructed_native_ad_call_to_action) as TextView
        overflowButton = findViewById(R.id.constructed_native_ad_overflow_button)
        imageView = findViewById(R.id.constructed_native_ad_image) as FLMediaView
        excerptView = findViewById(R.id.constructed_native_ad_excerpt) as TextView
        advertiserView = findViewById(R.id.constructed_native_ad_advertiser) as TextView
        dfpWrapperView = findViewById(R.id.constructed_native_ad_dfp_wrapper)
        dfpMediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview) as MediaView
        adChoicesContainer = findViewById(R.id.constructed_native_ad_choices_container) as ViewGroup
        publisherLogoContainer = findViewById(R.id.constructed_native_ad_publisher_logo_container)
        publisherLogoView = findViewById(R.id.constructed_native_ad_publisher_logo) as ImageView
        playButton = findViewById(R.id.dfp_mediaview_play_button) as ImageView
        muteButton = findViewById(R.id.dfp_mediaview_mute_button) as ImageView
        // Starts hidden with alpha 0. Only applyScrollOffset reveals it, through fadeView, as the
        // offset nears 1.
        dismissButton = (findViewById(R.id.ad_dismiss_button) as View).apply {
            visibility = View.INVISIBLE
            alpha = 0.0f
            setOnClickListener {
                // Reports the ad's position to the floater dismiss listener. Nothing happens when
                // the item has no flintAd or no listener is set.
                adItem.flintAd?.let { ad ->
                    floaterDismissListener?.run { onDismiss(ad.position) }
                }
            }
        }
        backgroundView = findViewById(R.id.constructed_native_ad_background)

        // Created once and reused. bindItem re-adds it to adChoicesContainer on each bind of a
        // non-DFP item, and a tap opens contentItem's adChoicesClickUrl.
        adChoicesIcon = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.adchoices_width),
                resources.getDimensionPixelSize(R.dimen.adchoices_height)
            )
            setOnClickListener {
                AdManager2.handleAdClick(getActivity(this), null, contentItem.flintAd, contentItem.adChoicesClickUrl)
            }
        }
    }

    fun asFloaterHost(): Floater<ViewGroup> = object : Floater<ViewGroup> {
        // Captured when this object is created, so wrapInNativeAdView must run first for the
        // NativeAdView wrapper, not this view, to be the floating view.
        private val floaterView = nativeAdView ?: this@NativeAdItemView

        // The host's scroll amount goes straight to applyScrollOffset, which treats it as a 0..1
        // collapse fraction.
        override fun onSlide(scrollAmount: Float) {
            applyScrollOffset(scrollAmount)
        }

        override fun getView(): ViewGroup = floaterView

        override fun getCollapseDistance(): Int = this@NativeAdItemView.collapseDistance

        override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
            floaterDismissListener = listener
        }
    }

    /**
     * Wires the play and mute buttons only when the controller allows custom controls. The
     * lifecycle callbacks are always installed, so videoPlaying stays current either way.
     */
    private fun setupVideoController(videoController: VideoController) {
        if (videoController.isCustomControlsEnabled) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener {
                // The icon is chosen from the state before toggling: a muted video shows sound_on
                // and is then unmuted.
                muteButton.setImageDrawable(getDrawable(context, if (videoController.isMuted) R.drawable.sound_on else R.drawable.sound_off))
                videoController.mute(!videoController.isMuted)
            }
            playButton.visibility = View.VISIBLE
            playButton.setOnClickListener {
                // Uses videoPlaying, kept by the callbacks below, instead of asking the
                // controller.
                when {
                    videoPlaying -> videoController.pause()
                    else -> videoController.play()
                }
            }
        }

        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(getDrawable(context, R.drawable.replay))
                // When the video ends, the floater is dismissed at the ad's position, the same as
                // tapping the dismiss button.
                adItem.flintAd?.let { ad ->
                    floaterDismissListener?.run { onDismiss(ad.position) }
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(getDrawable(context, R.drawable.replay))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(getDrawable(context, R.drawable.pause))
                super.onVideoPlay()
            }

            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        }
    }

    /**
     * Opens the content's sourceURL and logs the click with the item's tracking values before
     * telling the custom-format ad which asset was tapped, named by templateId.
     */
    private fun performTemplateClick(ad: NativeCustomFormatAd, templateId: String) {
        AdManager2.handleAdClick(getActivity(this), null, adItem.flintAd, contentItem.sourceURL)
        AdManager2.logAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, false)
        ad.performClick(templateId)
    }

    /**
     * Maps a collapse fraction, 0 for expanded and 1 for collapsed, onto the media scale and
     * translation, text fades, and the footer buttons' moves. The distances come from onLayout.
     */
    private fun applyScrollOffset(offset: Float) {
        // lastScrollOffset starts at 0, so a first call with 0 returns here and leaves the views
        // at their unmodified state.
        if (lastScrollOffset == offset) {
            // Nothing has changed
            return
        }

        lastScrollOffset = offset

        // The shrink scale can't be less than this threshold:
        val shrinkScaleThreshold = 0.5f
        val shrinkScale = lerp(offset, 1f, shrinkScaleThreshold)

        // Title fades out over the first 10% of the offset, the countdown fades in over the last 10%.
        val titleAlpha = 1f - inverseLerp(offset.coerceAtMost(0.1f), 0f, 0.1f)
        val ctaAlpha = inverseLerp(offset.coerceAtLeast(0.9f), 0.9f, 1f)
        // Only one fade applies at a time. Offsets in 0..0.1 use titleAlpha, offsets in 0.9..1 use
        // ctaAlpha, and anything between, such as 0.5, gives 0, so the promoted text,
        // call-to-action and overflow button are fully transparent mid-slide.
        val alpha = when {
            offset in 0f..0.1f -> titleAlpha
            offset in 0.9f..1f -> ctaAlpha
            else -> 0f
        }

        // onMeasure sets the wrapper's pivot to 0,0, so it shrinks toward its top-left corner.
        dfpWrapperView.scaleX = shrinkScale
        dfpWrapperView.scaleY = shrinkScale

        // At offset 0 the wrapper stays in place. At offset 1 it moves by collapseDistance minus
        // its top, which puts its top edge at collapseDistance.
        dfpWrapperView.translationY = mediaTranslationY * offset

        fadeView(titleView, titleAlpha)
        fadeView(excerptView, titleAlpha)
        fadeView(publisherLogoContainer, titleAlpha)
        fadeView(advertiserView, titleAlpha)
        // The promoted text does not slide gradually. At or below 0.5 it sits in its laid-out
        // spot, and above 0.5 it jumps to the dismiss-button row computed in onLayout, while its
        // alpha is 0 across that jump.
        promotedTextView.translationX = if (offset <= 0.5f) 0f else titleTranslationX
        promotedTextView.translationY = if (offset <= 0.5f) 0f else titleTranslationY
        promotedTextView.scaleX = if (offset <= 0.5f) 1f else titleScale
        promotedTextView.scaleY = if (offset <= 0.5f) 1f else titleScale
        promotedTextView.alpha = alpha

        // A call-to-action hidden by setTextOrHide keeps its GONE state and is not transformed.
        if (callToActionView.visibility != View.GONE) {
            callToActionView.translationY = if (offset <= 0.5f) 0f else ctaTranslationY
            callToActionView.scaleX = ctaScale
            callToActionView.scaleY = ctaScale
            callToActionView.alpha = alpha
        }
        overflowButton.translationY = if (offset <= 0.5f) 0f else overflowTranslationY
        overflowButton.scaleX = overflowScale
        overflowButton.scaleY = overflowScale
        overflowButton.alpha = alpha

        // Moves with the media, reaching playButtonTranslationY at offset 1.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = offset * playButtonTranslationY
        }

        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = offset * playButtonTranslationY
        }

        // The dismiss button fades in with ctaAlpha, so it only becomes visible, and tappable,
        // near full collapse.
        fadeView(dismissButton, ctaAlpha)
    }

    /**
     * Animates the alpha of a view and if it is faded out, it should be hidden to not take place
     * and effect events.
     */
    private fun fadeView(view: View, alpha: Float) {
        // GONE views are left alone, so children that bindItem hid stay hidden. Alpha 0 makes a
        // view INVISIBLE, which stops it taking taps while it keeps its space in layout.
        if (view.visibility != View.GONE) {
            view.alpha = alpha
            view.visibility = if (alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Resets all optional children to hidden, then shows only what the item supplies. DFP items go
     * through the unified or custom-format branch, and everything else through the image,
     * AdChoices and logo branch. section is only passed to the report dialog.
     */
    fun bindItem(item: FeedItem, section: Section?) {
        adItem = item
        // Returns before touching any view when the item has no refersTo, so the view keeps
        // whatever it showed before.
        contentItem = item.refersTo ?: return

        // An item counts as DFP if it carries a unified native ad, or if its content is a
        // custom-template ad.
        val isDfpAd = null != adItem.dfpUnifiedNativeAd || contentItem.isDfpCustomTemplateAd
        // DFP ads show the author name. Other native ads show the sponsor. Anything else gets
        // attribution text built by FeedItemUtils.
        val attributionText: CharSequence? = when {
            isDfpAd -> contentItem.authorDisplayName
            item.isNativeAd -> contentItem.sponsor
            else -> contentItem.run {
                FeedItemUtils.buildAttributionText(context, null, contentItem, getThemeData(context, R.attr.section_header), true, false, true)
            }
        }

        // A custom-template ad shown with a height cap and not flagged as video gets a minimum
        // ratio of 1, so its media is never taller than it is wide.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null && adItem.flintAd?.isDfpVideoAd == false) {
            minAspectRatio = 1f
        }

        // First, some basic attributes.
        titleView.setTextOrHide(contentItem.strippedTitle)
        excerptView.setTextOrHide(contentItem.strippedExcerptText ?: contentItem.subtitle)
        callToActionView.setTextOrHide(contentItem.callToActionText)
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) R.string.bigads_promoted_by_label else R.string.promoted_by)

        // Set defaults (no visibility, etc)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // The view can be bound again for another item, so each optional child is reset here.
        // Otherwise the media, logo or buttons from the previous ad would remain.
        imageView.cancelRequest()
        imageView.visibility = View.GONE
        dfpWrapperView.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        // adChoicesIcon is reused and may still be attached from an earlier bind. Removing it here
        // keeps the later addView from adding a child that already has a parent.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.visibility = View.GONE
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        backgroundView.visibility = View.GONE

        overflowButton.visibility = if (showOverflowButton) View.VISIBLE else View.GONE

        val image: Image? = contentItem.availableImage

        // Opens the report dialog for this item, with this view passed along.
        overflowButton.setOnClickListener {
            AdHelper.showReportDialog(getActivity(this), section, item, this)
        }

        if (true == isDfpAd) {
            advertiserView.setTextOrHide(attributionText)

            // Unified native ads always render media through the Google MediaView wrapper, with or
            // without video.
            adItem.dfpUnifiedNativeAd?.let { ad ->
                val mediaContent = ad.mediaContent
                if (mediaContent?.hasVideoContent() == true) {
                    hasVideo = true
                    val videoController = mediaContent.videoController
                    setupVideoController(videoController)

                    dfpWrapperView.visibility = View.VISIBLE
                    // The media content's own ratio wins. If it is 0, the feed image's ratio is
                    // used. If that is missing too, 0 is stored, and imageOrVideoAspectRatio then
                    // turns it into 1.77 because hasVideo is set.
                    mediaAspectRatio = when (mediaContent.aspectRatio) {
                        0.0f -> image?.aspectRatio() ?: 0.0f
                        else -> mediaContent.aspectRatio
                    }

                } else {
                    // No video: the wrapper still shows, and the feed image's ratio is used when
                    // there is one. Otherwise mediaAspectRatio keeps its previous value.
                    dfpWrapperView.visibility = View.VISIBLE
                    image?.let {
                        mediaAspectRatio = it.aspectRatio()
                    }
                }

                // The logo container appears only when the ad has an icon URI. wrapInNativeAdView
                // later registers the logo as the icon view based on that visibility.
                ad.icon?.uri?.let {
                    publisherLogoContainer.visibility = View.VISIBLE
                    ImageLoader.newRequestBuilder(context).loadUrl(it.toString()).into(publisherLogoView)
                }
            }

            // Custom-format ads render the feed image themselves, and every tappable part reports
            // its own asset name through performTemplateClick.
            adItem.dfpNativeCustomTemplateAd?.let { ad ->
                image?.let { image ->
                    imageView.visibility = View.VISIBLE
                    ImageLoader.newRequestBuilder(context).animated()
                            .placeholder(R.drawable.gallery_default)
                            .loadImage(image)
                            .intoMediaView(imageView)
                    mediaAspectRatio = image.aspectRatio()

                    // The strings passed to performTemplateClick name the asset that was tapped:
                    // image, logo, headline, call_to_action, body and advertiser. The background
                    // reuses headline.
                    imageView.setOnClickListener {
                        performTemplateClick(ad, "image")
                    }
                }

                val logo = contentItem.authorImage
                if (logo != null) {
                    ImageLoader.newRequestBuilder(context).loadImage(logo).into(publisherLogoView)
                    publisherLogoContainer.visibility = View.VISIBLE

                    publisherLogoView.setOnClickListener {
                        performTemplateClick(ad, "logo")
                    }
                }

                titleView.setOnClickListener {
                    performTemplateClick(ad, "headline")
                }
                callToActionView.setOnClickListener {
                    performTemplateClick(ad, "call_to_action")
                }
                excerptView.setOnClickListener {
                    performTemplateClick(ad, "body")
                }
                advertiserView.setOnClickListener {
                    performTemplateClick(ad, "advertiser")
                }
                backgroundView.setOnClickListener {
                    performTemplateClick(ad, "headline")
                }
            }

            // The full-size background catches taps on whitespace unless the config turns that
            // off. wrapInNativeAdView reads the same flag to choose the headline view.
            backgroundView.visibility = if (FlipboardSettings.config.disableWhitespaceTapsInDFPNativeAds) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else {
            // Non-DFP items show the image, an AdChoices icon and a logo only when the content
            // provides them.
            advertiserView.setTextOrHide(attributionText)
            image?.let { image ->
                imageView.visibility = View.VISIBLE
                ImageLoader.newRequestBuilder(context).animated()
                        .placeholder(R.drawable.gallery_default)
                        .loadImage(image)
                        .intoMediaView(imageView)
                mediaAspectRatio = image.aspectRatio()
            }

            // Adds the shared icon into the container emptied above and loads the AdChoices image
            // into it.
            contentItem.adChoicesImage?.let {
                adChoicesContainer.visibility = View.VISIBLE
                adChoicesContainer.addView(adChoicesIcon)
                ImageLoader.newRequestBuilder(context).animated()
                        .loadUrl(it)
                        .into(adChoicesIcon)
            }

            contentItem.logoUrl?.let {
                ImageLoader.newRequestBuilder(context).loadUrl(it).into(publisherLogoView)
                publisherLogoContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Forwards the change to visibilityTracker and to the external onPageOffsetChanged callback,
     * and returns inView unchanged.
     */
    override fun onPressedChanged(inView: Boolean): Boolean {
        visibilityTracker.onPressedChanged(inView)
        onPageOffsetChanged(inView)
        return inView
    }

    /**
     * Pauses video when video handling is on, remembering to resume only if it was playing. It
     * then logs the viewed metric with the total time and ends the session.
     */
    override fun onReleased(totalTimeMillis: Long) {
        if (shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.run {
                pause()
            }
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }
        // Logs only when the content has adMetricValues with a viewed value.
        contentItem.adMetricValues?.run {
            viewed?.let {
                AdManager2.logAdMetricWithValue(it, totalTimeMillis, null, null, false)
            }
        }
        onSessionEnded()
    }

    /**
     * Call after bindItem: the media and icon assets are registered only if bindItem made their
     * views visible. Registration happens once, so a later bind that changes visibility is not
     * reflected in this wrapper.
     */
    fun wrapInNativeAdView(): NativeAdView {
        // The wrapper now paints the surface color and the padding, so this view's own background
        // is cleared.
        setBackgroundResource(0)
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val paddingSize = context.resources.getDimensionPixelSize(R.dimen.padded_container_half_width)
            setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
            setBackgroundColor(getThemeData(context, R.attr.surface))
            addView(this@NativeAdItemView)

            // Whitespace taps count as headline taps when the background is enabled. Otherwise
            // only the title does, matching the background visibility chosen in bindItem.
            if (!FlipboardSettings.config.disableWhitespaceTapsInDFPNativeAds) {
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }
            callToActionView = this@NativeAdItemView.callToActionView
            bodyView = excerptView
            if (dfpWrapperView.visibility == View.VISIBLE) {
                mediaView = dfpMediaView
            }
            advertiserView = this@NativeAdItemView.advertiserView
            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogoView
            }

            // Stored so that asFloaterHost, when called afterwards, floats the wrapper.
            nativeAdView = this
        }
    }

    /**
     * Resumes video only when resumption is pending and video handling is on, then clears the
     * pending flag and starts a session.
     */
    override fun onPressed() {
        if (shouldResumeVideo && shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.run {
                play()
            }
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * Places children inside the padding using coordinates relative to this view (r - l, b - t).
     * With right-to-left layout, left and buttonRight swap edges, so the logo and advertiser run
     * from the start side and the buttons from the end side. It then computes the collapse
     * transforms from the final positions.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val start = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var left = if (isRtl) right else start
        var buttonRight = if (isRtl) start else right

        // Each layoutTopAligned call here returns the height it consumed, and that height is added
        // to top to stack the next row below.
        with(AbstractAdContainer) {
            // Background view for tapping purposes
            layoutTopAligned(backgroundView, top, start, right, Gravity.CENTER_HORIZONTAL)

            val imageOrVideo = imageOrVideoView
            val imageOrVideoLayoutParams = imageOrVideo.layoutParams as ViewGroup.MarginLayoutParams
            // The promoted text takes its own row above the media, with the AdChoices container
            // after its measured width. In the other arrangement, AdChoices overlays the media's
            // top, offset by the media's top margin.
            if (sponsoredSlugOnTop) {
                // brand | attribution
                // media
                // headline
                // excerpt
                // cta

                val promotedHeight = layoutTopAligned(promotedTextView, top, start, right, Gravity.START)
                layoutTopAligned(adChoicesContainer, top, start + promotedTextView.measuredWidth, right, Gravity.END)
                top += promotedHeight
            } else {
                // media
                // headline
                // excerpt
                // brand | attribution | cta

                layoutTopAligned(adChoicesContainer, top + imageOrVideoLayoutParams.topMargin, start, right, Gravity.END)
            }
            top += layoutTopAligned(imageOrVideo, top, start, right, Gravity.CENTER_HORIZONTAL)

            // Play and mute sit inside the media's bottom edge, play at the start and mute just
            // after play's right edge.
            layoutBottomAligned(
                playButton,
                bottom = imageOrVideo.bottom,
                left = imageOrVideo.left,
                right = imageOrVideo.right,
                horizontalGravity = Gravity.START
            )
            layoutBottomAligned(
                muteButton,
                bottom = imageOrVideo.bottom,
                left = playButton.right,
                right = imageOrVideo.right,
                horizontalGravity = Gravity.START
            )
            top += layoutTopAligned(titleView, top, start, right, Gravity.START)
            layoutTopAligned(excerptView, top, start, right, Gravity.START)
            if (sponsoredSlugOnTop) {
                // brand | attribution
                // media
                // headline
                // excerpt
                // cta

                val footerHeight = maxOf(
                    publisherLogoContainer.outerHeight,
                    advertiserView.outerHeight,
                    callToActionView.outerHeight,
                    overflowButton.outerHeight
                )
                // The footer is pinned to the bottom padding edge, with its height set by its
                // tallest item, so any space left over falls between the excerpt and the footer.
                val footerTop = bottom - footerHeight
                left += layoutHorizontalLtr(
                    publisherLogoContainer,
                    left,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
                layoutHorizontalLtr(
                    advertiserView,
                    left,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
                layoutHorizontalRtl(
                    overflowButton,
                    buttonRight,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
                // With the overflow button shown, the call-to-action edge moves inward by the
                // button's width so the two sit side by side. When it is hidden, the
                // call-to-action takes the end edge.
                if (showOverflowButton) {
                    if (isRtl) {
                        buttonRight += overflowButton.width
                    } else {
                        buttonRight -= overflowButton.width
                    }
                }
                layoutHorizontalRtl(
                    callToActionView,
                    buttonRight,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
            } else {
                // media
                // headline
                // excerpt
                // brand | attribution | cta

                val footerHeight = maxOf(
                    publisherLogoContainer.outerHeight,
                    advertiserView.outerHeight + promotedTextView.outerHeight,
                    callToActionView.outerHeight,
                    overflowButton.outerHeight
                )
                val footerTop = bottom - footerHeight
                left += layoutHorizontalLtr(
                    publisherLogoContainer,
                    left,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )

                // Centers the advertiser and promoted text as a pair. Example: footer 60,
                // advertiser 20 and promoted 20 give padding 10, so the advertiser's top is at
                // footerTop + 10 and the promoted text's bottom is at bottom - 10.
                val advertiserPadding = (footerHeight - advertiserView.outerHeight - promotedTextView.outerHeight) / 2
                layoutHorizontalLtr(
                    advertiserView,
                    left,
                    footerTop + advertiserPadding,
                    bottom,
                    Gravity.TOP,
                    isRtl
                )
                layoutHorizontalLtr(
                    promotedTextView,
                    left,
                    footerTop,
                    bottom - advertiserPadding,
                    Gravity.BOTTOM,
                    isRtl
                )

                layoutHorizontalRtl(
                    overflowButton,
                    buttonRight,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
                if (showOverflowButton) {
                    if (isRtl) {
                        buttonRight += overflowButton.width
                    } else {
                        buttonRight -= overflowButton.width
                    }
                }
                layoutHorizontalRtl(
                    callToActionView,
                    buttonRight,
                    footerTop,
                    bottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
                )
            }

            // Helper variables used by the dismiss & countdown
            val minPaddingToMediaView = contentPadding
            val minPaddingToEndOfScreen = contentPadding
            val sponsorRowHeight = max(promotedTextView.height, dismissButton.height)
            // The dismiss button is vertically centered in a row starting at collapseDistance, as
            // tall as the larger of the promoted text and the dismiss button.
            val sponsorBaseline = collapseDistance + (sponsorRowHeight - dismissButton.height) / 2

            // The dismiss button
            layoutTopAligned(dismissButton, sponsorBaseline, start, right, Gravity.RIGHT)

            // The following should be after layout, as they rely on the dimensions, and may or may
            // not be animated.

            mediaTranslationY = (collapseDistance - dfpWrapperView.top).toFloat()
            ctaTranslationY = (b - t - callToActionView.bottom).toFloat()
            // mediaTranslationY above is the distance that moves the wrapper's top up to
            // collapseDistance. mediaEdge is where half the wrapper's width falls from the right
            // edge, matching its size at the 0.5 shrink limit. Example: width 1080 with a 1000
            // wide wrapper gives 580.
            val mediaEdge = (r - l) - dfpWrapperView.width * 0.5f
            val unscaledSpaceBetween = mediaEdge - minPaddingToMediaView
            val availableSpaceBetween = unscaledSpaceBetween
            val ctaShrinkThreshold = callToActionView.width
            // Shrinks the call-to-action if it cannot fit beside the half-size media. Example:
            // mediaEdge 580 and a padding of 24 leave 556, so a 600 wide button scales to about
            // 0.927. Its pivot at the bottom-right corner keeps that corner fixed.
            ctaScale = if (availableSpaceBetween < ctaShrinkThreshold) {
                availableSpaceBetween / ctaShrinkThreshold
            } else {
                1f
            }
            val unscaledOverflowSpaceBetween = mediaEdge - minPaddingToMediaView
            val availableOverflowSpaceBetween = unscaledOverflowSpaceBetween
            val overflowShrinkThreshold = overflowButton.width
            // Moves the overflow button so its bottom reaches this view's bottom edge, the same
            // way ctaTranslationY does for the call-to-action.
            overflowTranslationY = (b - t - overflowButton.bottom).toFloat()
            overflowScale = if (availableOverflowSpaceBetween < overflowShrinkThreshold) {
                availableSpaceBetween / overflowShrinkThreshold
            } else {
                1f
            }

            // Moves the promoted text's right edge to contentPadding before the dismiss button's
            // left edge.
            titleTranslationX = (dismissButton.left - minPaddingToMediaView - promotedTextView.right).toFloat()
            titleTranslationY = (collapseDistance + (sponsorRowHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
            val unscaledTitleSpaceBetween = dismissButton.left - minPaddingToMediaView - dfpWrapperView.width * 0.5f - minPaddingToEndOfScreen
            val titleSpaceBetween = unscaledTitleSpaceBetween
            val titleShrinkThreshold = promotedTextView.width
            // Scales the promoted text down when the space between the half-size media and the
            // dismiss button, less padding on both sides, is narrower than the text.
            titleScale = if (titleSpaceBetween < titleShrinkThreshold) {
                titleSpaceBetween / titleShrinkThreshold
            } else {
                1f
            }

            // Uses the media's translation, less half the wrapper's height, as the full-collapse
            // shift for play and mute.
            playButtonTranslationY = mediaTranslationY - 0.5f * dfpWrapperView.height
        }
    }

    /**
     * Measures the fixed-height rows first and gives the media whatever height remains, then fits
     * as many excerpt lines as still fit. The result becomes the final height, and
     * collapseDistance and the animation pivots are derived from it.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // With maxHeight set, the parent's height spec is replaced, so the view never measures
        // taller than maxHeight whatever the parent allows.
        val heightMeasureSpec = maxHeight?.let { MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST) } ?: heightSpec

        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        var measuredHeight = 0

        // Children passed 0 as width used get the full width. heightUsed grows only as rows are
        // added, and the media and excerpt are measured last against what remains.
        measureChildSimple(adChoicesContainer, widthSpec, heightMeasureSpec)
        measureChildWithMargins(muteButton, widthSpec, widthSpec, heightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthSpec, widthSpec, heightMeasureSpec, 0)
        measureChildWithMargins(titleView, widthSpec, 0, heightMeasureSpec, measuredHeight)
        measuredHeight += titleView.outerHeight
        measureChildWithMargins(publisherLogoContainer, widthSpec, 0, heightMeasureSpec, measuredHeight)
        measureChildWithMargins(callToActionView, widthSpec, 0, heightMeasureSpec, measuredHeight)
        measureChildWithMargins(overflowButton, widthSpec, 0, heightMeasureSpec, measuredHeight)

        // The media's height is added after the footer is measured.
        if (sponsoredSlugOnTop) {
            // brand | attribution
            // media
            // headline
            // excerpt
            // cta

            measureChildWithMargins(promotedTextView, widthSpec, 0, heightMeasureSpec, measuredHeight)
            measuredHeight += promotedTextView.outerHeight
            // The advertiser text is measured with the logo, call-to-action and overflow widths
            // reserved, so it fits beside them in the footer row.
            val rightAlignedItemWidth = publisherLogoContainer.outerWidth + callToActionView.outerWidth + overflowButton.outerWidth
            measureChildWithMargins(advertiserView, widthSpec, rightAlignedItemWidth, heightMeasureSpec, measuredHeight)
            measuredHeight += maxOf(
                publisherLogoContainer.outerHeight,
                advertiserView.outerHeight,
                callToActionView.outerHeight,
                overflowButton.outerHeight
            )
        } else {
            // media
            // headline
            // excerpt
            // brand | attribution | cta

            val rightAlignedItemWidth = publisherLogoContainer.outerWidth + callToActionView.outerWidth + overflowButton.outerWidth
            measureChildWithMargins(advertiserView, widthSpec, rightAlignedItemWidth, heightMeasureSpec, measuredHeight)
            measureChildWithMargins(promotedTextView, widthSpec, rightAlignedItemWidth, heightMeasureSpec, measuredHeight)
            measuredHeight += maxOf(
                publisherLogoContainer.outerHeight,
                advertiserView.outerHeight + promotedTextView.outerHeight,
                callToActionView.outerHeight,
                overflowButton.outerHeight
            )
        }
        // Media height follows its width. Example: 1080 available at ratio 1.91 gives 565.
        val imageOrVideoHeight = (availableWidth / imageOrVideoAspectRatio).roundToInt()
        val imageHeightSpec: Int
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            imageHeightSpec = MeasureSpec.makeMeasureSpec(imageOrVideoHeight, MeasureSpec.EXACTLY)
        } else {
            // cap the media at the height that is left over
            val layoutParams: ViewGroup.MarginLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            // Under a bounded spec, the media takes at most the height left after the other rows
            // and its margins. Example: a 800 cap with 300 used and no margins gives min(500, 565)
            // = 500.
            val maxHeight = Math.min(availableHeight - measuredHeight - layoutParams.topMargin - layoutParams.bottomMargin, imageOrVideoHeight)
            imageHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        }
        imageOrVideoView.measure(
            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
            imageHeightSpec
        )
        val imageHeight = imageOrVideoView.outerHeight
        measuredHeight += imageHeight

        // Excerpt
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measureChildSimple(excerptView, widthSpec, heightMeasureSpec)
            measuredHeight += excerptView.outerHeight
        } else {
            val excerptLayoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            val excerptAvailableHeightSpace = availableHeight - measuredHeight - excerptLayoutParams.topMargin - excerptLayoutParams.bottomMargin
            // Whole lines only. Example: 90 pixels left with a 40 line height allows 2 lines. Less
            // than one line hides the excerpt entirely.
            val excerptMaxLines = excerptAvailableHeightSpace / excerptView.lineHeight

            if (excerptMaxLines < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = excerptMaxLines
                measureChildWithMargins(excerptView, widthSpec, 0, heightMeasureSpec, measuredHeight)
                measuredHeight += excerptView.outerHeight
            }
        }

        measureChildSimple(dismissButton, widthSpec, heightMeasureSpec)

        // Add padding
        measuredHeight += paddingTop + paddingBottom

        // resolveSize keeps the stacked height within the spec's limit. collapseDistance is then
        // that height less half the wrapper's height: 900 and 500 give 650.
        val finalHeight = View.resolveSize(measuredHeight, heightMeasureSpec)
        collapseDistance = finalHeight - (0.5f * dfpWrapperView.measuredHeight).toInt()

        // The pivots here are read by applyScrollOffset's scales. The wrapper's is at its
        // top-left. The call-to-action and overflow button pivot on their bottom-right corners.
        // The promoted text pivots on its right-middle point.
        dfpWrapperView.pivotX = 0f
        dfpWrapperView.pivotY = 0f
        callToActionView.pivotX = callToActionView.width.toFloat()
        callToActionView.pivotY = callToActionView.height.toFloat()
        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2f
        // The background is measured last at exactly the final height, so it covers the whole item
        // as a tap target.
        measureChildSimple(backgroundView, widthSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, finalHeight)
    }
}
