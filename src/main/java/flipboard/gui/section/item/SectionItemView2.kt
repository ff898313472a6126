/*
 * Builds a feed card from a FeedItem: a title, an excerpt, an image or inline video, a video icon
 * with a duration label, a paywall indicator and a small attribution row. bind fills the child
 * views and sets their visibility from the item. onMeasure then picks FULL_BLEED when its width is
 * more than half the screen width, and IMAGE_TOP otherwise. It calls setLayout to restyle margins,
 * colors and type, then sizes the children, and onLayout places them according to the stored
 * layoutMode. imageOrVideoView returns whichever media child bind left visible, so bind has to run
 * before measuring for the right child to be sized and placed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.res.ResourcesCompat
import app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util.getColorCompat
import app.util.getThemeData
import app.util.DimensionUtils.screenWidth
import app.util.setTextOrHide
import app.feed.VideoSourceResolver
import app.feed.getActivity

class SectionItemView2(context: Context) : MarginViewGroup(context), SectionItemView {
    private val paywallIndicatorView by bindView<PaywallIndicatorView>(R.id.section_item_paywall_indicator)
    private val titleView by bindView<TextView>(R.id.section_item_title)
    private val excerptView by bindView<FLStaticTextView>(R.id.section_item_excerpt)
    private val imageView by bindView<FLMediaViewGroup>(R.id.section_item_image)
    private val videoView by bindView<FLFlippableVideoView>(R.id.section_item_video)
    private val videoIconView by bindView<ImageView>(R.id.section_item_video_icon)
    private val playbackDurationTextView by bindView<TextView>(R.id.section_item_playback_duration)
    private val smallAttributionView by bindView<AttributionSmall>(R.id.section_item_small_attribution)
    /**
     * Inset in pixels that setLayout applies to the media and the duration label.
     */
    private val margin by bindDimen(R.dimen.section_item_margin)
    /**
     * These listeners are passed to imageView.setImages so that taps and long presses on images
     * run this card's own click handling.
     */
    private val onClickListener = View.OnClickListener { performClick() }
    private val onLongClickListener = View.OnLongClickListener { performLongClick() }
    /**
     * getActivity() is evaluated when the view is constructed. The view model itself is created on
     * first use, which is inside the attribution click handler.
     */
    private val feedActionsViewModel by getActivity().viewModels<FeedActionsViewModel>()

    /**
     * Written by setLayout during each onMeasure and read by onLayout, so layout follows the mode
     * chosen in the latest measure pass.
     */
    private var layoutMode = LayoutMode.IMAGE_TOP

    init {
        // The children must be inflated here, before any bindView property is read, because those
        // properties look the children up by id.
        View.inflate(context, R.layout.section_item_view_2, this)
    }

    /**
     * When true, bind passes up to four croppable images to imageView instead of the single
     * available image.
     */
    private var useCroppedImages = false

    enum class LayoutMode { IMAGE_TOP, FULL_BLEED }

    private var section: Section? = null
    /**
     * It is only assigned by a bind that gets non-null arguments. Reading it earlier throws, which
     * is why onMeasure checks ::item.isInitialized. The JvmName keeps the generated getter from
     * clashing with the getItem() override.
     */
    @get:JvmName("itemValue") lateinit var item: FeedItem
        private set
    override fun getItem(): FeedItem = item
    override fun getView(): SectionItemView2 = this

    /**
     * Runs on every onMeasure before any child is measured, so the layout-param changes made here
     * are already in place when the same pass measures the children.
     */
    private fun setLayout(layout: LayoutMode) {
        layoutMode = layout

        var smallAttributionUsesMargins = true
        // small Attribution
        if (smallAttributionView.visibility != View.GONE) {
            // The attribution is inverted only in full-bleed mode. A hidden attribution is left
            // untouched.
            smallAttributionView.setInverted(layout === LayoutMode.FULL_BLEED)
        }

        // These params belong to whichever media child bind made visible, so the margins set below
        // go to the video or the image accordingly.
        val imageOrVideoLp = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val playbackDurationLp = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams
        val paywallIndicatorLp = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams

        when (layout) {
            LayoutMode.FULL_BLEED -> {
                // With no visible media, full-bleed gets a solid background behind the white
                // title. With media, the background is cleared and overlay drawables are set on
                // both the image and the video.
                if (imageOrVideoView.visibility == View.GONE) {
                    setBackgroundColor(context.getColorCompat(R.color.section_item_full_bleed_background))
                } else {
                    background = null
                    // set overlays
                    imageView.setMediaViewGroupForeground(
                            ResourcesCompat.getDrawable(resources, R.color.section_item_image_overlay, null))
                    videoView.foreground =
                            ResourcesCompat.getDrawable(resources, R.color.section_item_video_overlay, null)
                }
                smallAttributionUsesMargins = false
                // Full-bleed media runs edge to edge, and the duration label keeps only a right
                // margin.
                imageOrVideoLp.setMargins(0, 0, 0, 0)
                playbackDurationLp.setMargins(0, 0, margin, 0)
                paywallIndicatorLp.width = ViewGroup.LayoutParams.WRAP_CONTENT

            }
            LayoutMode.IMAGE_TOP -> {
                background = null
                // In IMAGE_TOP mode the media is inset on the left, top and right. For example,
                // with a margin of 16px the media starts at (16, 16) and is 32px narrower than the
                // card.
                imageOrVideoLp.setMargins(margin, margin, margin, 0)
                playbackDurationLp.setMargins(0, 0, margin, margin)
                paywallIndicatorLp.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        paywallIndicatorView.overlay = layout === LayoutMode.FULL_BLEED
        // Stays true only in IMAGE_TOP, because the FULL_BLEED branch clears it.
        paywallIndicatorView.useSmallVariant = smallAttributionUsesMargins

        if (layout === LayoutMode.FULL_BLEED) {
            titleView.setTextColor(context.getColorCompat(R.color.white))
        } else {
            titleView.setTextColor(context.getThemeData(R.attr.itemTitleTextColor))
        }
        val typefaceLoader = FlipboardManager.instance
        titleView.typeface = if (layout === LayoutMode.FULL_BLEED) typefaceLoader.boldSerifTypeface else typefaceLoader.boldTypeface
        val titleSize = if (layout === LayoutMode.FULL_BLEED) R.dimen.item_title_size_fullbleed else R.dimen.item_title_size
        // The dimension is read as whole pixels and applied with COMPLEX_UNIT_PX, so no further
        // density scaling happens.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize).toFloat())

        // IMAGE_TOP makes the excerpt visible here, but onMeasure may hide it again depending on
        // whether media is shown.
        excerptView.visibility = if (layout === LayoutMode.FULL_BLEED) View.GONE else View.VISIBLE
    }

    /**
     * Hides the video icon when it would cover most of the image or video.
     */
    private fun hideOversizedVideoIcon() {
        // This relies on measured sizes, so it must run after both the media and the icon are
        // measured. Once the icon is set to GONE, it stays hidden until the next bind.
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val imageOrVideoWidth = imageOrVideoView.measuredWidth
        val imageOrVideoHeight = imageOrVideoView.measuredHeight
        val width = videoIconView.measuredWidth.toFloat()
        val height = videoIconView.measuredHeight.toFloat()
        // Example: with 200x100 media and a 90x90 icon, 90 exceeds 100*0.8=80 on the height check,
        // so the icon is hidden.
        if (width > imageOrVideoWidth * 0.8f || height > imageOrVideoHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun setPosition(offset: Int): Boolean {
        return false
    }

    override fun bind(section: Section?, itemSection: Section?, feedItem: FeedItem?) {
        // If either argument is null, the method returns before changing any view, so the card
        // keeps whatever the previous bind showed.
        if (itemSection == null || feedItem == null) {
            return
        }
        // When no section is given, the item's own section is used.
        this.section = section ?: itemSection
        this.item = feedItem

        // Visibility is decided after bind, from the content of this item.
        smallAttributionView.bind(itemSection, feedItem)
        // hasVisibleContent is checked after bind has filled the attribution from this item.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        // A click on the attribution sends a comment action through the activity's view model,
        // tagged with "layout_button".
        smallAttributionView.setOnClickListener {
            feedActionsViewModel.handleCommentAction(
                SectionNavigation(
                    getActivity(),
                    itemSection,
                    "layout_button"
                ),
                SectionInputRequest.ItemRequest(feedItem)
            )
        }

        val title = feedItem.strippedTitle
        if (title.isNullOrBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.text = title
            // Storyboard-section items get the black typeface on the title.
            if (feedItem.isStoryboardSection) {
                titleView.typeface = FlipboardManager.instance.blackTypeface
            }
            titleView.visibility = View.VISIBLE
        }

        val excerpt = feedItem.strippedExcerptText
        if (excerpt.isNullOrBlank()) {
            excerptView.visibility = View.GONE
        } else {
            excerptView.setTextWithLanguage(excerpt, feedItem.language)
            excerptView.visibility = View.VISIBLE
        }

        // Image / Video
        val inlineH264VideoItem = feedItem.inlineH264VideoItem
        // allowAutoPlay also requires unrestricted playback (see its getter). Without it, an item
        // that has inline video falls back to showing its image.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred, and the full h264URL is used only when there is no clip
            // URL.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // The video's own size is used only when both dimensions are nonzero. Otherwise the
            // image's original size is used, and if there is no image, no size is set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val availableImage = feedItem.availableImage
                if (availableImage != null) {
                    videoView.setVideoSize(availableImage.original_width, availableImage.original_height)
                }
            }

            // allowAutoPlay was true when this branch was entered.
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE

            val availableImage = feedItem.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE
                val cropImages: List<Image> = if (useCroppedImages) {
                    feedItem.getCroppableImages(4)
                } else {
                    listOf(availableImage)
                }
                if (cropImages.isNotEmpty()) {
                    imageView.setImages(
                        cropImages,
                        onClickListener,
                        onLongClickListener
                    )
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // The video icon and duration are decided separately from the media choice, so an item
        // shown only as an image still gets the icon when it has an inline, YouTube or own video.
        var videoItem = feedItem.inlineH264OrYoutubeVideoItem
        if (videoItem == null && feedItem.isVideo) {
            videoItem = feedItem
        }
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // A duration of zero or less becomes null, and setTextOrHide then hides the label. For
            // example, a duration of 125 seconds is shown as "02:05".
            val duration = videoItem.duration.takeIf { it > 0 }
            val time = if (duration != null) DateUtils.formatElapsedTime(duration.toLong()) else null
            playbackDurationTextView.setTextOrHide(time)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // An ad on the item or on its parent group suppresses the paywall indicator even for
        // paywalled items.
        val flintAd =
            feedItem.flintAd ?: feedItem.parentGroup?.flintAd
        val paywallVisible = flintAd == null && feedItem.paywall
        paywallIndicatorView.visibility = if (paywallVisible) View.VISIBLE else View.GONE
    }

    var allowAutoPlay: Boolean = false
        get() = field && VideoSourceResolver.isPlaybackUnrestricted()
    var homeCarouselCover: Boolean = false

    override fun isSticky(): Boolean {
        return false
    }

    /**
     * Chooses the video only while it is visible, and the image otherwise.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Children are positioned from the mode-specific rules. paddingTop moves down past the media,
     * and h moves up past the attribution, so h ends up as the bottom edge of the space above the
     * attribution.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var paddingTop = paddingTop
        val width = right - left
        val height = bottom - top
        var h = height
        val helper = MarginViewGroup

        // Image or video is laid out at the top
        paddingTop += helper.layoutTop(
            imageOrVideoView,
            paddingTop,
            paddingLeft,
            width,
            Gravity.LEFT
        )

        // Video icon is laid out over image/video
        helper.layoutCentered(
            videoIconView,
            imageOrVideoView.left,
            imageOrVideoView.top,
            imageOrVideoView.right,
            imageOrVideoView.bottom
        )

        // Small attribution is laid out at the bottom
        h -= helper.layoutBottomAligned(
            smallAttributionView,
            height,
            paddingLeft,
            width,
            Gravity.LEFT
        )

        when (layoutMode) {
            LayoutMode.FULL_BLEED -> {
                // In full-bleed mode the title sits on the media, with its bottom at h, directly
                // above the attribution.
                helper.layoutBottomAligned(titleView, h, paddingLeft, width, Gravity.LEFT)

                // Playback duration is laid out on the right, level with the title
                helper.layoutBottomAligned(playbackDurationTextView, h, paddingLeft, width, Gravity.RIGHT)

                // Paywall indicator is laid out above the title view, outside the title's top margin.
                val titleViewLayoutParams = titleView.layoutParams as? ViewGroup.MarginLayoutParams
                // If the title's params are not margin params, the top margin counts as zero.
                val topMargin = titleViewLayoutParams?.topMargin ?: 0
                val top = titleView.top - topMargin
                helper.layoutBottomAligned(
                    paywallIndicatorView,
                    top,
                    paddingLeft,
                    width,
                    Gravity.LEFT
                )
            }
            // In IMAGE_TOP mode the children stack downward: media, then the paywall indicator,
            // then the title, then the excerpt.
            LayoutMode.IMAGE_TOP -> {
                // Playback duration laid out over lower right corner of image/video
                helper.layoutBottomAligned(
                    playbackDurationTextView,
                    imageOrVideoView.bottom,
                    imageOrVideoView.left,
                    imageOrVideoView.right,
                    Gravity.END
                )

                // Paywall indicator laid out below image/video
                val titleTop = paddingTop + helper.layoutTop(
                    paywallIndicatorView,
                    paddingTop,
                    paddingLeft,
                    width,
                    Gravity.CENTER
                )

                // Lay out title
                helper.layoutTop(titleView, titleTop, paddingLeft, width, Gravity.LEFT)
                // The excerpt starts at the title's bottom edge.
                helper.layoutTop(
                    excerptView,
                    titleView.bottom,
                    paddingLeft,
                    width,
                    Gravity.LEFT
                )
            }
        }
    }

    /**
     * The card takes the spec sizes as they are, in either mode, so its size comes entirely from
     * the parent's specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )

        // Choose layout style based on width.
        setLayout(
            if (View.MeasureSpec.getSize(widthMeasureSpec) > screenWidth() / 2) LayoutMode.FULL_BLEED
            else LayoutMode.IMAGE_TOP
        )

        // The icon is measured first so that hideOversizedVideoIcon can compare its size with the
        // media.
        measureChildSimple(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureChildSimple(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        // Space below the content is reserved for the attribution before the other children are
        // measured.
        var usedHeight = helper.getOuterHeight(smallAttributionView)

        when (layoutMode) {
            LayoutMode.FULL_BLEED -> {
                // Paywall indicator sits above the title in FULL_BLEED case
                measureChildSimple(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // Full-bleed media is measured with no height used, so it can fill the whole card
                // behind the text.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()
                measureChildSimple(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // The title is narrowed by the duration label's outer width so the two can share a
                // row without overlapping.
                val widthUsed = helper.getOuterWidth(playbackDurationTextView)
                measureChildWithMargins(
                    titleView,
                    widthMeasureSpec,
                    widthUsed,
                    heightMeasureSpec,
                    usedHeight
                )
            }
            LayoutMode.IMAGE_TOP -> {
                // Paywall indicator is _above_ the title in IMAGE_TOP case
                measureChildWithMargins(
                    paywallIndicatorView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    usedHeight
                )
                usedHeight += helper.getOuterHeight(paywallIndicatorView)

                // With media, the title is capped at two lines and measured before the media. The
                // media then gets only the height left after the attribution, the paywall
                // indicator and the title.
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // If there's an image/video, make the title two lines max
                    titleView.maxLines = 2

                    measureChildWithMargins(
                        titleView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        usedHeight
                    )
                    usedHeight += helper.getOuterHeight(titleView)

                    measureChildWithMargins(
                        imageOrVideoView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        usedHeight
                    )
                    hideOversizedVideoIcon()
                    measureChildSimple(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                    // Excerpt is hidden
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(
                        titleView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        usedHeight
                    )
                    usedHeight += helper.getOuterHeight(titleView)
                    // Without media, the duration label is hidden. The excerpt is shown again only
                    // if an item has been bound and its excerpt is not blank, and it is measured
                    // below the title.
                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility =
                        if (::item.isInitialized && !item.strippedExcerptText.isNullOrBlank()) View.VISIBLE else View.GONE
                    measureChildWithMargins(
                        excerptView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        usedHeight
                    )
                }
            }
        }
    }
}
