/*
 * Shows one feed item as a full-width video tile. bind fills in the title, publisher and action
 * bar, then shows either an inline player with a spinner or a still preview with a play button,
 * depending on whether autoplay is allowed. onMeasure sizes the media to the item's aspect ratio
 * inside the height left after the action bar and scroll offset, and hides the title and publisher
 * when they don't fit. onLayout pins the action bar to the bottom and centres the media, title and
 * publisher above it. bind must run before setActive or onMeasure, because both read the lateinit
 * item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.view.isVisible

import app.util.getColorCompat
import app.util.setTextOrHide


import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimenLazy
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

import rx.ResultSubscriber

import kj.ImageLoader
import app.feed.VideoSourceResolver
import app.feed.getActivity
import app.feed.recordException

import kotlin.math.max

import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

class AutoPlayVideoItemView(context: Context) : MarginViewGroup(context), CarouselActivatable,
    SectionItemView {

    /**
     * getActivity runs when the view is constructed, so the view must be able to reach its
     * activity from then on; the view model itself is only created on first read.
     */
    private val feedActionsViewModelLazy = getActivity(this).viewModels<FeedActionsViewModel>()
    private val feedActionsViewModel get() = feedActionsViewModelLazy.value

    private val itemSpaceLazy = bindDimenLazy(DimenRes.item_space)
    private val itemSpace: Int get() = itemSpaceLazy.value

    /**
     * The getter ANDs the stored flag with a global playback check on every read, so setting it to
     * true does not guarantee that reads return true.
     */
    var allowAutoPlay = true
        get() = field && VideoSourceResolver.isPlaybackUnrestricted()
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Written by setPosition and read in both onMeasure and onLayout: it shrinks the height the
     * media may use and shifts the content down.
     */
    private var scrollOffset: Int = 0

    override fun getItem(): FeedItem = item
    override fun getView(): AutoPlayVideoItemView = this
    override fun isSticky(): Boolean = true

    private val videoView: FLFlippableVideoView by bindView(IdRes.autoplay_video_view)
    private val titleTextView: TextView by bindView(IdRes.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by bindView(IdRes.autoplay_video_publisher)
    private val previewImageView: FLMediaView by bindView(IdRes.autoplay_video_preview_image)
    private val progressBar: ProgressBar by bindView(IdRes.autoplay_video_progress)
    private val playButton: ImageView by bindView(IdRes.autoplay_video_play_button)
    private val itemActionBar: ItemActionBar by bindView(IdRes.autoplay_video_action_bar)

    private var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.autoplay_video_item, this)
        // The play button forwards to the tile's own click handling, so tapping it acts like
        // tapping the tile.
        playButton.setOnClickListener { performClick() }
    }

    /**
     * Only records the offset and always reports success; it requests no layout, so the new offset
     * applies on the next measure and layout pass.
     */
    override fun setPosition(offset: Int): Boolean {
        scrollOffset = offset
        return true
    }

    /**
     * Can only turn autoplay on, never off. A null parent group counts as not a storyboard. The
     * result is the input, unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        val autoPlay = item.parentGroup?.isStoryBoard != true && allowAutoPlay
        if (autoPlay) {
            videoView.setAutoPlay(true)
        }
        return active
    }

    override fun bind(
        parentSection: Section?,
        section: Section,
        item: FeedItem
    ) {
        this.item = item
        this.section = section
        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true

        // The placeholder colour is set first, so the preview area is filled even when the item
        // has no image and no load is started.
        val availableImage = item.availableImage
        with(previewImageView) {
            setBackgroundColor(this@AutoPlayVideoItemView.context.getColorCompat(ColorRes.preview_placeholder))
            if (availableImage != null) {
                ImageLoader.newRequestBuilder(this@AutoPlayVideoItemView.context)
                    .placeholder(ColorRes.preview_placeholder)
                    .load(availableImage)
                    .into(this)
            }
        }
        // Exactly one media pair is shown: the video with its spinner when autoplay is allowed,
        // otherwise the preview with its play button.
        videoView.isVisible = allowAutoPlay
        progressBar.isVisible = allowAutoPlay
        previewImageView.isVisible = !allowAutoPlay
        playButton.isVisible = !allowAutoPlay
        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }

        videoView.isMuted = false

        // The spinner shows while preparing or buffering and hides once the video is playing,
        // paused, stopped or buffered. Errors are only reported and leave the spinner as it is.
        videoView.videoStateObservable.subscribe(object :
            ResultSubscriber<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    FLFlippableVideoView.VideoState.Preparing,
                    FLFlippableVideoView.VideoState.Buffering -> {
                        progressBar.visibility = View.VISIBLE
                    }
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Stopped,
                    FLFlippableVideoView.VideoState.Buffered -> {
                        progressBar.visibility = View.GONE
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        recordException(IllegalStateException("Error playing video"))
                    }
                    else -> {
                        // no-op
                    }
                }
            }
        })
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // vPaddingR and vPaddingB are the right and bottom edges of the content area in local
        // coordinates, not padding sizes. For example, a width of 1080 with 30 padding gives a
        // right edge of 1050.
        val vPaddingL = paddingLeft
        val vPaddingT = paddingTop
        val vPaddingR = right - left - paddingRight
        val vPaddingB = bottom - top - paddingBottom
        var vTop = this.scrollOffset + vPaddingT

        // Starts at the content bottom and becomes the top of the action bar once the bar is laid
        // out against it.
        var maxY = vPaddingB

        val hc = MarginViewGroup
        //ActionBar at the bottom
        maxY -= hc.layoutBottomAligned(
            itemActionBar,
            maxY,
            vPaddingL,
            vPaddingR,
            Gravity.CENTER
        )
        // mediaHeight is the taller of the video and the preview. maxY then becomes the top of the
        // media block: the midpoint between vTop and the action bar, minus half of the block's
        // height. The block is the media, the title's maximum height (not its measured height) and
        // the publisher. Example: vTop 0, action bar top 1000, media 600, title 100, publisher 60
        // gives 500 - 380 = 120.
        val mediaHeight = max(
            hc.getMeasuredHeightWithMargins(
                videoView
            ), hc.getMeasuredHeightWithMargins(previewImageView)
        )
        //media (image/video), title and publisher centered between the top offset and the action bar
        maxY = vTop + (maxY - vTop) / 2 - (mediaHeight + titleTextView.maxHeight + hc.getMeasuredHeightWithMargins(
            publisherAttributionView
        )) / 2

        hc.layoutTop(
            previewImageView,
            maxY,
            vPaddingL,
            vPaddingR,
            Gravity.CENTER
        )

        // The video and the preview share the same top, so they overlap; visibility decides which
        // one is seen.
        hc.layoutTop(videoView, maxY, vPaddingL, vPaddingR, Gravity.CENTER)

        // The spinner and the play button are centred over the media rectangle, not over the whole
        // view.
        hc.layoutCentered(progressBar, vPaddingL, maxY, vPaddingR, maxY + mediaHeight)
        hc.layoutCentered(playButton, vPaddingL, maxY, vPaddingR, maxY + mediaHeight)

        // layoutTop returns the height it used, so the title sits directly below the media and the
        // publisher directly below the title.
        maxY += mediaHeight
        //Title view
        maxY += hc.layoutTop(
            titleTextView,
            maxY,
            vPaddingL,
            vPaddingR,
            Gravity.START
        )
        //Publisher information
        hc.layoutTop(
            publisherAttributionView,
            maxY,
            vPaddingL,
            vPaddingR,
            Gravity.START
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        var vWidth = widthSize - paddingLeft - paddingRight
        val vHeight = heightSize - paddingTop - paddingBottom
        // Starting from the scroll offset means a larger offset leaves less height for the media.
        var maxY = scrollOffset

        measureChildSimple(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(playButton, widthMeasureSpec, heightMeasureSpec)
        val hc = MarginViewGroup

        measureChildSimple(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        maxY += hc.getMeasuredHeightWithMargins(itemActionBar)

        // constrain the video to not exceed the view height
        val aspectRatio = if (item.width != 0) {
            // Falls back to 16:9 when either the width or the height is zero, which also avoids
            // dividing by zero.
            if (item.height != 0) {
                item.width.toDouble() / item.height
            } else 16.0 / 9
        } else 16.0 / 9
        // Height comes from the content width. If it exceeds the height left, it is clamped and
        // the width is shrunk to keep the ratio. Example: a width of 1000 at 16:9 gives 562; with
        // only 400 left, the media becomes 711 by 400.
        var mediaHeight = (vWidth / aspectRatio).toInt()
        val maxHeight = vHeight - maxY
        val mediaWidth = if (mediaHeight > maxHeight) {
            mediaHeight = maxHeight
            (maxHeight * aspectRatio).toInt()
        } else {
            vWidth
        }
        // The video and the preview get identical exact sizes, so either can fill the same slot.
        measureChildSimple(
            videoView,
            View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY)
        )
        measureChildSimple(
            previewImageView,
            View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY)
        )
        maxY += mediaHeight
        // Reset on every pass, so text hidden in an earlier pass can reappear when there is more
        // room.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        //Space is left for text views
        if (maxY < vHeight) {
            // The title is measured only when the media leaves some height. If the title then
            // overflows, the publisher is hidden with it and is never shown without the title.
            measureChildSimple(titleTextView, widthMeasureSpec, heightMeasureSpec)
            maxY += hc.getMeasuredHeightWithMargins(titleTextView)
            //No space for text views, so hide them
            if (maxY > vHeight) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildSimple(
                    publisherAttributionView, widthMeasureSpec, heightMeasureSpec
                )
                maxY += hc.getMeasuredHeightWithMargins(publisherAttributionView)
                //Force hide the publisher attribution
                if (maxY > vHeight) {
                    // The publisher alone is hidden when the title fits but the publisher does
                    // not.
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Page activity always reaches the player. Autoplay, play and pause change only when autoplay
     * is allowed, so preview mode never starts playback from here.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    fun getSectionViewUsageTracker(): SectionViewUsageTracker? {
        return sectionViewUsageTracker
    }

    fun setSectionViewUsageTracker(sectionViewUsageTracker: SectionViewUsageTracker?) {
        this.sectionViewUsageTracker = sectionViewUsageTracker
    }
}
