/*
 * Shows one feed item as a card in one of four arrangements: text only, image on the right, image
 * on top, or a full-bleed image, and places every child view by hand. bind fills the children from
 * a Section and FeedItem and chooses between a still image and an inline video. onMeasure picks
 * the arrangement with chooseLayout unless layout has already been assigned, measures children
 * while y tracks the height already used, and hides children that do not fit. onLayout then places
 * the children using those measured sizes, with content shifted down by scrollOffset. bind must
 * run before measuring or attaching because section and feedItem are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelLazy
import com.flipboard.ui.core.tag.PinnedItemTag
import app.util.getColor
import app.util.getThemeData
import app.util.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import page.PageItemView
import app.R
import app.feed.ShareHelper
import app.feed.TextSpanUtils
import app.feed.VideoSourceResolver
import app.feed.getActivity

/**
 * Each bound child is looked up by an id from the feed_item_view layout, which init inflates into
 * this group.
 */
class FeedItemView(context: Context) : MarginViewGroup(context), PageItemView, SectionItemView, CarouselActivatable {
    private val pinnedTagView: PinnedItemTag by bindView(R.id.feedItemPinnedTag)
    private val topicTagView: TopicTagView by bindView(R.id.feedItemTopicTag)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(R.id.feedItemPaywallIndicator)
    private val playbackDurationTextView: TextView by bindView(R.id.feedItemPlaybackDuration)
    private val titleView: FLStaticTextView by bindView(R.id.feedItemTitleText)
    private val excerptView: FLStaticTextView by bindView(R.id.feedItemExcerptText)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.feedItemPublisherAttribution)
    private val imageView: FLMediaViewGroup by bindView(R.id.feedItemImageView)
    private val imageAttributionView: TextView by bindView(R.id.feedItemImageAttribution)
    private val videoView: FLFlippableVideoView by bindView(R.id.feedItemVideoView)
    private val videoIconView: ImageView by bindView(R.id.feedItemVideoIcon)
    private val itemActionBar: ItemActionBar by bindView(R.id.feedItemActionBar)
    private val smallAttributionView: AttributionSmall by bindView(R.id.feedItemSmallAttribution)
    /**
     * Standard spacing from default_space; itemSpace truncates it to whole pixels for use as
     * margins.
     */
    private val itemSpaceValue by bindDimen(R.dimen.default_space)
    /**
     * Raw flag stored by setAllowAutoPlay. Code reads it through getAllowAutoPlay, which also
     * needs VideoSourceResolver.isPlaybackUnrestricted().
     */
    private var allowAutoPlay = false

    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    /**
     * Becomes true on any assignment to layout, including the one onMeasure makes from
     * chooseLayout. After that, later measures keep the same arrangement even if the size changes.
     * bind does not reset it.
     */
    private var layoutSet = false

    /**
     * Amount by which this view's child views are offset downward.
     */
    private var scrollOffset = 0
    /**
     * Set in bind from the item's language. onMeasure and onLayout compare it with
     * View.LAYOUT_DIRECTION_RTL to put the IMAGE_RIGHT media on the left edge instead.
     */
    private var layoutDirection = 0
    /**
     * Both flags are passed to chooseLayout. mustFullBleed forces FULL_BLEED unless the item is a
     * gallery post, while canFullBleed only allows FULL_BLEED when the image is tall enough.
     */
    private var mustFullBleed = false
    private var canFullBleed = false
    /**
     * Decides whether loadCroppableImages asks for several images and whether IMAGE_TOP keeps
     * minTextBottom free under the image. onMeasure may clear it on the first measure when the
     * card is too short.
     */
    private var isGalleryPost = false

    /**
     * The common width of item images.
     * `0` if not set.
     */
    var commonImageWidth = 0
    /**
     * Read only in bind, so a change takes effect at the next bind.
     */
    private var canShowTopicTag = true

    private val itemSpace: Int get() = itemSpaceValue.toInt()
    /**
     * Whichever media child bind left visible. All measuring and placing of media goes through
     * this getter, so the image and the video share the same geometry.
     */
    private val imageOrVideoView: View get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Hides the video icon if it would take up more than 80% of the thumbnail in either direction
     */
    private fun hideOversizedVideoIcon() {
        // A hidden icon needs no size check.
        if (videoIconView.visibility == View.GONE) return
        val thumbWidth = imageOrVideoView.measuredWidth
        val thumbHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        // Uses measured sizes, so both views must be measured first. Example: a 200x120 thumbnail
        // gives limits of 160 and 96, so a 100x100 icon is hidden because 100 > 96.
        if (iconWidth > thumbWidth * 0.8f || iconHeight > thumbHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Scoped to the activity's ViewModelStore, so all FeedItemViews in one activity get the same
     * FeedActionsViewModel instance. getActivity() runs when this delegate is created during
     * construction.
     */
    private val feedActionsViewModel: FeedActionsViewModel by getActivity().let { activity ->
        ViewModelLazy(FeedActionsViewModel::class, { activity.viewModelStore }, { activity.defaultViewModelProviderFactory }, { activity.defaultViewModelCreationExtras })
    }

    /**
     * Throws if bind has not stored an item yet, because feedItem is lateinit.
     */
    override fun getItem() = feedItem
    /**
     * Every assignment restyles the children for the new arrangement, marks layoutSet and requests
     * a new layout pass.
     */
    var layout = ItemLayout.NO_IMAGE
        set(value) {
            field = value
            layoutSet = true
            val isFullBleed = value == ItemLayout.FULL_BLEED

            // Set image shade according to full-bleed
            if (isFullBleed) {
                // Both media views get the same foreground, so the shade is present whichever one
                // ends up showing.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.full_bleed_foreground, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.full_bleed_foreground, null))
            }

            // Invert text colors according to full-bleed
            excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
            // Attribution and action bar visibility is decided in onMeasure. A child that is
            // currently GONE is skipped and keeps its previous inversion.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(isFullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.inverted = isFullBleed
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(isFullBleed)
            }
            val context = context
            titleView.setTextColor(if (isFullBleed) getColor(context, R.color.full_bleed_title_text) else getThemeData(context, R.attr.textPrimary))
            // Every layout other than IMAGE_RIGHT clears the wrap-around exclusion that
            // IMAGE_RIGHT's measure pass puts on the excerpt.
            if (value != ItemLayout.IMAGE_RIGHT) {
                excerptView.setExclusion(null, 0, 0)
            }

            // NO_IMAGE hides the media child currently shown. If that child is the video,
            // imageOrVideoView resolves to imageView from then on.
            imageOrVideoView.visibility = if (value != ItemLayout.NO_IMAGE) View.VISIBLE else View.GONE

            // In full bleed the indicator sits over the image, so it switches to its overlay
            // style.
            paywallIndicatorView.overlay = isFullBleed
            // The setter changes visibility and styling, so the children must be measured and
            // placed again.
            requestLayout()
        }

    init {
        // Adds the layout's children to this group. Every bound child view comes from this layout.
        View.inflate(context, R.layout.feed_item_view, this)
    }

    override fun getView() = this
    /**
     * The position becomes scrollOffset. onMeasure adds it to the height already used, and
     * onLayout starts its top-down stacks at it, which pushes content down. Always reports true.
     */
    override fun setPosition(position: Int): Boolean {
        scrollOffset = position
        return true
    }

    /**
     * Returns the incoming flag unchanged. Becoming active only lets the paywall indicator show
     * its hint.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            paywallIndicatorView.showHintIfNeeded()
        }
        return active
    }

    /**
     * Only full-bleed cards report themselves as sticky.
     */
    override fun isSticky() = layout == ItemLayout.FULL_BLEED

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes on every attach. After that, the pinned tag follows the emitted pinned state
        // rather than only item.pinned from bind.
        section.observeItemPinned(this, feedItem.id).subscribe {
            updatePinnedTagVisibility(it)
        }
    }

    /**
     * A null section or item returns at once and leaves the previous content in place. Otherwise
     * it stores both, resets scrollOffset and fills each child. Which children finally fit is
     * settled in onMeasure.
     */
    override fun bind(sourceSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        this.section = section
        feedItem = item
        scrollOffset = 0

        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener { onAttributionClick(section, item, it) }
        itemActionBar.bind(section, item, this)
        publisherAttributionView.bind(section, item)
        // Every text-bearing child gets the direction that matches the item's language. The stored
        // value also mirrors the IMAGE_RIGHT media.
        layoutDirection = ShareHelper.getLayoutDirection(item.language)
        imageAttributionView.layoutDirection = layoutDirection
        pinnedTagView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection
        val title = item.strippedTitle
        if (title.isNullOrBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.setText(title, item.language)
            titleView.visibility = View.VISIBLE
        }
        // Sections and videos show their description instead of the excerpt.
        val excerpt = if (!item.isSection && !item.isVideo) item.strippedExcerptText else item.description
        // A blank excerpt or description hides the view. The layout setter may hide it again for
        // full bleed.
        if (excerpt.isNullOrBlank()) {
            excerptView.visibility = View.GONE
        } else {
            excerptView.setText(excerpt, item.language)
            excerptView.visibility = View.VISIBLE
        }
        // The tag shows only when the topic link has a non-blank title, and then topicSection is
        // non-null, so the bind in the let runs.
        if (canShowTopicTag) {
            val topicSection = item.topicSectionLink
            val topicTitle = topicSection?.title
            if (topicTitle.isNullOrBlank()) {
                topicTagView.visibility = View.GONE
            } else {
                topicSection?.let { topicTagView.bind(section, item, it) }
                topicTagView.visibility = View.VISIBLE
            }
            topicTagView.isSelected = true
        } else {
            topicTagView.visibility = View.GONE
        }
        // Sets the starting state; the observeItemPinned subscription made on attach can change it
        // later.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
        // Needs item.paywall and no flintAd on either the item or its parent group, so ad items
        // never show the indicator.
        val shouldShowPaywallIndicator = item.flintAd == null && item.parentGroup?.flintAd == null && (item.paywall)
        paywallIndicatorView.visibility = if (shouldShowPaywallIndicator) View.VISIBLE else View.GONE
        val inlineH264VideoItem = item.inlineH264VideoItem
        // The inline video is used only when the item has an H264 clip and getAllowAutoPlay is
        // true. Otherwise the still-image path runs, even for video items.
        if (inlineH264VideoItem != null && getAllowAutoPlay()) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // videoClipURL is used first, and h264URL only when the clip URL is null.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // Zero in either dimension means the clip size is unknown. The item image's original
            // size is used instead, and with no image no size is set at all.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.autoPlay = getAllowAutoPlay()
        } else {
            videoView.visibility = View.GONE
            val image = item.availableImage
            if (image != null) {
                imageView.visibility = View.VISIBLE
                // Image attribution is shown in upper case using the device's default locale.
                setTextOrHide(imageAttributionView, item.imageAttribution?.uppercase(Locale.getDefault()))
                // Reads isGalleryPost, so setIsGalleryPost must be called before bind for the
                // gallery images to load here.
                loadCroppableImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }
        // Show a video icon if the item is or contains a video.
        val video = item.inlineH264OrYoutubeVideoItem
            ?: if (item.isVideo) item else null
        if (video != null) {
            videoIconView.visibility = View.VISIBLE
            val videoDuration = video.duration
            // Example: a duration of 95 seconds is formatted by DateUtils.formatElapsedTime as
            // 01:35. Zero or a negative duration gives null text.
            val durationText = if (videoDuration > 0) {
                DateUtils.formatElapsedTime(videoDuration.toLong())
            } else {
                null
            }
            setTextOrHide(playbackDurationTextView, durationText)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    /**
     * Gallery posts pass 4 to getCroppableImages; other items use just the available image. An
     * empty list leaves imageView's earlier images untouched.
     */
    private fun loadCroppableImages() {
        val images = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            with(feedItem) {
                listOfNotNull(availableImage)
            }
        }
        if (images.isNotEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Places children using the sizes from onMeasure. Each layoutFrom* call returns the space its
     * child took, which is why results are added to y when stacking down and subtracted when
     * stacking up.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableWidth = right - left
        val availableHeight = bottom - top
        val helper = MarginViewGroup.Companion
        // The small attribution and the action bar are both anchored at the card's bottom.
        // onMeasure makes at most one of them visible, and visibleHeight is the space above that
        // strip.
        val visibleHeight = availableHeight -
            helper.layoutFromBottom(smallAttributionView, availableHeight, 0, availableWidth, Gravity.CENTER) -
            helper.layoutFromBottom(itemActionBar, availableHeight, 0, availableWidth, Gravity.CENTER)
        when (layout) {
            ItemLayout.NO_IMAGE -> {
                // Stacks the children top to bottom, starting at scrollOffset. The excerpt gets
                // the remaining space.
                var y = scrollOffset
                y += helper.layoutFromTop(pinnedTagView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(topicTagView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(paywallIndicatorView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(titleView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(publisherAttributionView, y, 0, availableWidth, Gravity.START)
                // Show whatever part of the excerpt we can fit
                helper.layoutFromTop(excerptView, y, 0, availableWidth, Gravity.START)
            }
            ItemLayout.IMAGE_TOP -> {
                // Media spans the full width starting at scrollOffset; y then points just below
                // it.
                var y = scrollOffset + helper.layoutFromTop(imageOrVideoView, scrollOffset, 0, availableWidth, Gravity.CENTER)

                // Now draw the video icon on top of the image
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // Tags are stacked upward from the media's bottom edge so they overlay the image:
                // the topic tag first, then the pinned tag above it. The duration sits in the
                // bottom-end corner.
                val height = helper.layoutFromBottom(topicTagView, y, 0, availableWidth, Gravity.START)
                helper.layoutFromBottom(pinnedTagView, y - height, 0, availableWidth, Gravity.START)
                helper.layoutFromBottom(playbackDurationTextView, y, 0, availableWidth, Gravity.END)
                y += helper.layoutFromTop(imageAttributionView, y, 0, availableWidth, Gravity.END)
                y += helper.layoutFromTop(paywallIndicatorView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(titleView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(publisherAttributionView, y, 0, availableWidth, Gravity.START)

                // Show whatever part of the excerpt we can fit
                helper.layoutFromTop(excerptView, y, 0, availableWidth, Gravity.START)
            }
            ItemLayout.FULL_BLEED -> {
                // The media is centered in the whole card and ignores scrollOffset. Only the
                // paywall indicator is offset.
                helper.layoutFromTop(paywallIndicatorView, scrollOffset, 0, availableWidth, Gravity.START)
                helper.layoutCentered(imageOrVideoView, 0, 0, availableWidth, availableHeight)

                // Now draw the video icon on top of the image
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // Publisher attribution at the bottom start, playback duration at the bottom end.
                helper.layoutFromBottom(publisherAttributionView, visibleHeight, 0, availableWidth, Gravity.START)
                helper.layoutFromBottom(playbackDurationTextView, visibleHeight, 0, availableWidth, Gravity.END)
                // Move up to start of the next block
                val bottomBarHeight = Math.max(helper.heightWithMargins(publisherAttributionView), helper.heightWithMargins(playbackDurationTextView))
                // Now draw the content up from the bottom
                var y = visibleHeight - bottomBarHeight
                // Title, topic tag and pinned tag are stacked upward, each above the previous one.
                y -= helper.layoutFromBottom(titleView, y, 0, availableWidth, Gravity.START)
                y -= helper.layoutFromBottom(topicTagView, y, 0, availableWidth, Gravity.START)
                y -= helper.layoutFromBottom(pinnedTagView, y, 0, availableWidth, Gravity.START)

                // Image attribution at the bottom end.
                helper.layoutFromBottom(imageAttributionView, availableHeight, 0, availableWidth, Gravity.END)
            }
            ItemLayout.IMAGE_RIGHT -> {
                // Text tags and the title are stacked downward first. The media then starts at the
                // title's bottom, against the end edge.
                var y = scrollOffset
                y += helper.layoutFromTop(pinnedTagView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(topicTagView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(paywallIndicatorView, y, 0, availableWidth, Gravity.START)
                y += helper.layoutFromTop(titleView, y, 0, availableWidth, Gravity.START)
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    helper.layoutFromLeft(imageOrVideoView, 0, y, visibleHeight, Gravity.TOP)
                } else {
                    helper.layoutFromRight(imageOrVideoView, availableWidth, y, visibleHeight, Gravity.TOP)
                }
                // Duration and video icon are placed relative to wherever the media landed.
                helper.layoutFromBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image attribution sits right under the media, using the media's height
                // including margins.
                helper.layoutFromTop(imageAttributionView, y + helper.heightWithMargins(imageOrVideoView), 0, availableWidth, Gravity.END)
                // Publisher attribution and excerpt continue from the title's bottom, beside the
                // media. The excerpt wraps according to the exclusion set in onMeasure.
                y += helper.layoutFromTop(publisherAttributionView, y, 0, availableWidth, Gravity.START)
                // Fill up whatever vertical space remains with description.
                helper.layoutFromTop(excerptView, y, 0, availableWidth, Gravity.START)
            }
        }
    }

    /**
     * @param dws - Width in dp.
     * @param dhs - Height in dp.
     */
    private fun fitTitleText(dws: Float, dhs: Float, width: Int, titleLength: Int, maxHeight: Int) {
        // Starts from a size chosen by card size in dp. While the title does not fit, it steps
        // font_scale_4 → font_scale_6 → font_scale_5 and stops at font_scale_5 whether or not it
        // fits. Example: a 300x400 dp card starts at font_scale_4.
        var textSizeRes = when {
            dws < 230 || dhs < 130 -> R.dimen.font_scale_5
            dhs < 370 -> R.dimen.font_scale_6
            else -> R.dimen.font_scale_4
        }
        var textSize = getActivity().resources.getDimensionPixelSize(textSizeRes)
        val hs = titleView.layoutParams as MarginLayoutParams
        // Width the title can use once its own side margins are removed.
        val availableWidth = width - hs.leftMargin - hs.rightMargin
        while (textSizeRes != R.dimen.font_scale_5 &&
            !TextSpanUtils.fitsInLines(1.8, availableWidth, maxHeight, titleLength, titleView.maxLines, textSize,
                titleView.lineSpacingExtra)) {
            if (textSizeRes == R.dimen.font_scale_4) {
                textSizeRes = R.dimen.font_scale_6
            } else if (textSizeRes == R.dimen.font_scale_6) {
                textSizeRes = R.dimen.font_scale_5
            }
            textSize = getActivity().resources.getDimensionPixelSize(textSizeRes)
        }
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied in raw pixels.
        titleView.setTextSize(0, getActivity().resources.getDimensionPixelSize(textSizeRes))
    }

    private fun onAttributionClick(section: Section, item: FeedItem, view: View) {
        // Clicking the small attribution sends the item to the shared view model's comment action,
        // with navigation labeled layout_button.
        feedActionsViewModel.handleCommentAction(SectionNavigation(getActivity(), section, "layout_button"), SectionInputRequest.ItemRequest(item))
    }

    /**
     * Always takes the full size from both specs, then works out which children fit. y is the
     * height already used: it starts with scrollOffset and the bottom strip, and grows as each
     * branch measures children. Children that would overflow are hidden.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val cardHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, cardHeight)
        val ds = getActivity().resources.displayMetrics.density
        val dw = width / ds
        val dh = cardHeight / ds
        // Offset beneath header
        val offset = scrollOffset
        // Height kept for text under a gallery image. At density 2 this is 200 px.
        val minTextBottom = (100 * ds).toInt()
        val numTitleChars = titleView.text.length
        // Without an image both dimensions are 0.
        val (imageW, imageH) = feedItem.availableImage?.let { it.original_width to it.original_height } ?: (0 to 0)
        val imageParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val pinnedTagParams = pinnedTagView.layoutParams as MarginLayoutParams
        val topicTagParams = topicTagView.layoutParams as MarginLayoutParams
        val paywallIndicatorParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        val playbackDurationParams = playbackDurationTextView.layoutParams as MarginLayoutParams
        // Example: a 360x190 dp card allows the action bar, unless the item has action-bar
        // attribution, which needs more than 200 dp of height.
        val allowSocial = dh > 180 && dw > 220 && (!item.hasItemActionBarAttribution() || dh > 200)
        itemActionBar.visibility = if (allowSocial) View.VISIBLE else View.GONE
        // The small attribution is the fallback when the action bar is hidden, and only if it has
        // content. Publisher attribution needs action-bar room and non-empty text.
        smallAttributionView.visibility = if (!allowSocial && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (allowSocial && publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE
        measureChildSimple(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup.Companion
        // Height already used before any branch: the offset plus whichever bottom strip is
        // visible.
        var y = offset + helper.heightWithMargins(itemActionBar) + helper.heightWithMargins(smallAttributionView)
        // Layout
        if (!layoutSet) {
            if (isGalleryPost) {
                // Fall back to a single image when there is too little room for a gallery
                if (cardHeight - y - minTextBottom < (200 * ds).toInt()) {
                    isGalleryPost = false

                    // isGalleryPost changed, so load the images again.
                    loadCroppableImages()
                }
            }
            // chooseLayout gets the height left after the offset and bottom strip, plus the full
            // card height. This assignment also sets layoutSet, so this block runs only on the
            // first measure.
            layout = chooseLayout(width, cardHeight - y, cardHeight, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }
        when (layout) {
            ItemLayout.NO_IMAGE -> {
                // A text-only card has no media, so the video icon and duration are always hidden.
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(publisherAttributionView)
                // Determine text sizes before measuring text
                fitTitleText(dw, dh, width, numTitleChars, cardHeight - y)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(titleView)
                paywallIndicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(paywallIndicatorView)
                // Top-Tags
                pinnedTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildSimple(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                y += helper.heightWithMargins(pinnedTagView)
                // The topic tag's top margin drops to 0 when the pinned tag is visible, so the two
                // sit flush.
                topicTagParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildSimple(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val topTagHeight = helper.heightWithMargins(topicTagView)
                // Example: with y at 560, a 50 px tag on a 600 px card would end at 610, so the
                // tag is hidden and y stays at 560.
                if (y + topTagHeight > cardHeight) {
                    // The topic tag doesn't fit, so get rid of it
                    topicTagView.visibility = View.GONE
                } else {
                    y += topTagHeight
                }
                // The excerpt needs more room than its minimum lines. With a line height of 40 and
                // minLines of 2, more than 80 px must remain.
                if (cardHeight - y > excerptView.lineHeight * excerptView.minLines) {
                    // Enough room for the excerpt
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, y)
                } else {
                    val space = cardHeight - y
                    // If hiding the topic tag would make room for the excerpt...
                    if ((topicTagView.visibility == View.VISIBLE) && (space + topTagHeight) > (excerptView.lineHeight * excerptView.minLines)) {
                        // Get rid of topic tag so excerpt can show more lines
                        topicTagView.visibility = View.GONE
                        excerptView.setExclusion(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    } else {
                        // Get rid of the excerpt if not even its minimum lines can show
                        excerptView.visibility = View.GONE
                    }
                }
            }
            ItemLayout.IMAGE_TOP -> {
                // The pinned and topic tags overlay the image's bottom. Each drops its shared
                // margin when the other is visible, so they stack without a gap.
                pinnedTagParams.setMargins(itemSpace, itemSpace, itemSpace, if (topicTagView.visibility == View.VISIBLE) 0 else itemSpace)
                measureChildSimple(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                topicTagParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, itemSpace)
                measureChildSimple(topicTagView, widthMeasureSpec, heightMeasureSpec)
                playbackDurationParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildSimple(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildSimple(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                y += helper.heightWithMargins(imageAttributionView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(publisherAttributionView)

                paywallIndicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(paywallIndicatorView)

                // Let the image keep its aspect ratio
                imageParams.setMargins(0, 0, 0, 0)

                // Gallery posts keep minTextBottom free under the image; single images may take
                // all the remaining height.
                val imageHeight = if (isGalleryPost) cardHeight - y - minTextBottom else cardHeight - y
                // The width is exact and the height is only a ceiling, so the media view picks its
                // own height up to the space left.
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST)
                )
                hideOversizedVideoIcon()
                y += helper.heightWithMargins(imageOrVideoView)
                fitTitleText(dw, dh, width, numTitleChars, cardHeight - y)

                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                // If the title view couldn't fit the content, run the gamut of omission,
                // starting with the publisher attribution
                if (titleView.measuredHeight == 0) {
                    y -= helper.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    // Then try getting rid of the paywall indicator
                    if (titleView.measuredHeight == 0) {
                        y -= helper.heightWithMargins(paywallIndicatorView)
                        paywallIndicatorView.visibility = View.GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                    }
                }

                y += helper.heightWithMargins(titleView)

                // Same rule as NO_IMAGE: the excerpt shows only if more than its minimum lines
                // fit.
                if (cardHeight - y > excerptView.lineHeight * excerptView.minLines) {
                    // Enough room for the excerpt
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, y)
                } else {
                    // Get rid of the excerpt if not even its minimum lines can show
                    excerptView.visibility = View.GONE
                }

            }
            ItemLayout.IMAGE_RIGHT -> {
                pinnedTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildSimple(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                y += helper.heightWithMargins(pinnedTagView)
                topicTagParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildSimple(topicTagView, widthMeasureSpec, heightMeasureSpec)
                y += helper.heightWithMargins(topicTagView)
                paywallIndicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(paywallIndicatorView)
                // Determine text sizes before measuring text
                fitTitleText(dw, dh, width, numTitleChars, cardHeight - y)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += helper.heightWithMargins(titleView)
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // The margin goes on the side facing the text, and that side flips with the
                    // direction.
                    imageParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageParams.setMargins(0, itemSpace, itemSpace, 0)
                }
                // Height the media may use under the title, minus its own vertical margins.
                val maxImageHeight = cardHeight - y - imageParams.topMargin - imageParams.bottomMargin
                // Half the width, shrunk so the image's aspect ratio fits the remaining height
                var fittedImageWidth = (width - imageParams.leftMargin - imageParams.rightMargin) / 2
                if (fittedImageWidth * imageH / imageW > maxImageHeight) {
                    fittedImageWidth = imageW * maxImageHeight / imageH
                }
                // A nonzero commonImageWidth overrides the fitted width. After measuring, the
                // media's measured width is written back into it, so later measures keep it.
                val imageWidth = if (commonImageWidth == 0) fittedImageWidth else commonImageWidth
                var usedWidth = 0
                // At 100 px or less the media and its attribution are dropped, and the text takes
                // the full width.
                if (imageWidth > 100) {
                    measureChildWithMargins(imageAttributionView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, y)
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxImageHeight - helper.heightWithMargins(imageAttributionView), MeasureSpec.AT_MOST)
                    )
                    hideOversizedVideoIcon()
                    usedWidth += helper.widthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                playbackDurationParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildSimple(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // Publisher attribution is measured with the media's width already used, so it
                // stays beside the image.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, y)
                y += helper.heightWithMargins(publisherAttributionView)
                if (cardHeight - y > excerptView.lineHeight * excerptView.minLines) {
                    // Wrap the excerpt around the image
                    val wrapHeight = helper.heightWithMargins(imageOrVideoView) + helper.heightWithMargins(imageAttributionView) -
                        helper.heightWithMargins(publisherAttributionView)
                    val excerptParams = excerptView.layoutParams as MarginLayoutParams
                    // The corner is passed with the width of the text column beside the media and
                    // wrapHeight, so the first excerpt lines wrap around the image.
                    excerptView.setExclusion(FLStaticTextView.Corner.TOP_RIGHT,
                        width - usedWidth - excerptParams.leftMargin - excerptParams.rightMargin, wrapHeight)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, y)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            ItemLayout.FULL_BLEED -> {
                paywallIndicatorParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildSimple(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                pinnedTagParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildSimple(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                topicTagParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildSimple(topicTagView, widthMeasureSpec, heightMeasureSpec)
                // Pinned and topic tags are stacked above the title, so both heights count toward
                // y.
                val topBottomTagHeight = helper.heightWithMargins(pinnedTagView) + helper.heightWithMargins(topicTagView)
                y += topBottomTagHeight

                playbackDurationParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildSimple(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // Publisher attribution and duration share one row, so the attribution's width
                // excludes the duration's width.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, helper.widthWithMargins(playbackDurationTextView), heightMeasureSpec, y)
                val publisherAttributionHeight = helper.heightWithMargins(publisherAttributionView)
                // Adds the taller of the two, matching the bottomBarHeight that onLayout computes.
                y += Math.max(publisherAttributionHeight, helper.heightWithMargins(playbackDurationTextView))

                imageParams.setMargins(0, 0, 0, 0)
                // The media fills the whole card exactly; the text is drawn over it.
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
                )
                hideOversizedVideoIcon()

                // Determine text sizes before measuring text
                fitTitleText(dw, dh, width, numTitleChars, cardHeight - y)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, y)

                measureChildSimple(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    /**
     * The property already generates JVM accessors with these names, so the explicit functions are
     * renamed on the JVM to avoid a clash.
     */
    @JvmName("updateCommonImageWidth")
    fun setCommonImageWidth(commonImageWidth: Int) {
        this.commonImageWidth = commonImageWidth
    }

    @JvmName("commonImageWidthValue")
    fun getCommonImageWidth() = commonImageWidth

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    fun getAllowAutoPlay(): Boolean {
        // Autoplay needs both the caller's permission and VideoSourceResolver reporting that
        // playback is unrestricted.
        return allowAutoPlay && VideoSourceResolver.isPlaybackUnrestricted()
    }

    /**
     * Whether we can show a topic tag
     */
    fun setCanShowTopicTag(canShowTopicTag: Boolean) {
        this.canShowTopicTag = canShowTopicTag
    }

    fun getCanShowTopicTag() = canShowTopicTag

    override fun setCarouselPageActive(isActive: Boolean) {
        // Only a visible inline video with autoplay allowed is played or paused. autoPlay follows
        // isActive, so an inactive page does not restart it.
        if (videoView.visibility == View.VISIBLE && getAllowAutoPlay()) {
            videoView.setPageActive(isActive)

            videoView.autoPlay = isActive

            if (isActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        // The image group is told about activation only when it is showing.
        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(isActive)
        }
    }

    /**
     * Must be set before bind, whose image loading reads it. The first onMeasure may set it back
     * to false.
     */
    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    // Allows a full-bleed layout when the image suits it.
    fun setCanFullBleed(canFullBleed: Boolean) {
        // Takes effect only when chooseLayout finds the image tall enough and it is not a graphic,
        // or the item has an inline video.
        this.canFullBleed = canFullBleed
    }

    // Forces full bleed layout, regardless of image aspect ratio
    fun setMustFullBleed(mustFullBleed: Boolean) {
        // Checked in chooseLayout after the gallery check, so a gallery post still gets IMAGE_TOP.
        this.mustFullBleed = mustFullBleed
    }

    /**
     * Called from the observeItemPinned subscription made on attach.
     */
    private fun updatePinnedTagVisibility(isFollowing: Boolean) {
        pinnedTagView.visibility = if (isFollowing) View.VISIBLE else View.GONE
    }

    /**
     * The arrangements that chooseLayout selects and that onMeasure and onLayout branch on.
     */
    enum class ItemLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    companion object {
        /**
         * Checks are ordered: gallery, forced full bleed, missing or tiny image, then full bleed,
         * image on top, image on the right, falling back to NO_IMAGE. height is the space left for
         * content; totalHeight is the whole card.
         */
        fun chooseLayout(width: Int, height: Int, totalHeight: Int, item: FeedItem?, mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): ItemLayout {
            if (item == null) {
                return ItemLayout.NO_IMAGE
            }
            val density = FlipboardManager.instance.resources.displayMetrics.density
            val dipWidth = (width / density).toInt() // card width in density independent pixels
            val dipHeight = (height / density).toInt() // card height in density independent pixels
            // Gallery posts get IMAGE_TOP before any image or size check.
            if (isGalleryPost) {
                return ItemLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return ItemLayout.FULL_BLEED
            }
            val image = item.availableImage
            if (image == null) {
                // Example: a 150x130 dp area is 19500, under 21000, so there is no image.
                return ItemLayout.NO_IMAGE
            } else if (height == 0 || width == 0 || dipWidth * dipHeight < 21000) {
                // Don't have an image for very small formats.
                return ItemLayout.NO_IMAGE
            }
            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth == 0 || imageHeight == 0) {
                return ItemLayout.NO_IMAGE
            }
            val totalDipHeight = (totalHeight / density).toInt() // total display height in density independent pixels
            // Height of the image when scaled to the card's width. Example: 1200x900 at a width of
            // 1080 px gives 810 px, which is 270 dp at density 3.
            val fullDisplayImageHeight = imageHeight.toFloat() / imageWidth.toFloat() * width // actual display image height
            val dipImageDisplayHeight = fullDisplayImageHeight / density // image display height in density independent pixels

            // Compares the image's original pixel width with the card's dp width divided by 1.3.
            // Example: a 360 dp card needs an image wider than about 277 px.
            val allowBlowupLayouts = imageWidth > dipWidth / 1.3
            // Example: a 450 dp image on a 600 dp card gives 0.75 > 0.7, so the card goes full
            // bleed unless the image is a graphic without an inline video.
            if (canFullBleed && dipImageDisplayHeight / totalDipHeight > 0.7 && allowBlowupLayouts) {
                if (!image.isGraphic() || item.inlineH264VideoItem != null) {
                    return ItemLayout.FULL_BLEED
                }
            }
            // Height left below the image, in density independent pixels
            val dipRemainingHeight = ((height - fullDisplayImageHeight) / density).toInt()
            // Rough dp needed for the title: 0 for three characters or fewer, 40 for 4 to 30, and
            // 80 for longer titles.
            var maxTextHeight = 0
            val title = item.strippedTitle
            if (title != null) {
                if (title.length > 3) {
                    maxTextHeight += 40
                }
                if (title.length > 30) {
                    maxTextHeight += 40
                }
            }
            // Landscape images that leave enough height for the title go on top.
            if (dipRemainingHeight > maxTextHeight && imageWidth > imageHeight && allowBlowupLayouts) {
                return ItemLayout.IMAGE_TOP
            }
            if (dipHeight < 180) {
                return ItemLayout.NO_IMAGE
            } else if (dipHeight * (imageWidth.toFloat() / imageHeight) / dipWidth <= 0.5f) {
                // if aspect ratio is not tall enough, just don't show an image
                return ItemLayout.NO_IMAGE
            }
            // Every remaining case puts the image beside the text.
            return ItemLayout.IMAGE_RIGHT
        }
    }
}
