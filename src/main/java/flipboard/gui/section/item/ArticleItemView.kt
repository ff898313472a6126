/*
 * Shows a feed card for one article with its title, excerpt, publisher attribution, lead image and
 * flip and overflow buttons, arranged in one of six layouts chosen from the space given and the
 * image's shape. bind copies the item's data into the child views and wires the buttons to the
 * activity's FeedActionsViewModel. onMeasure picks imageLayout and sets text size, colours,
 * margins and child sizes for it. onLayout then places the children by the same imageLayout. So a
 * measure pass must come before every layout pass, and bind must come before the first measure
 * because measuring reads the item's image.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.feed.getActivity
import flipboard.gui.AbstractAdContainer
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.FlipUiConfig
import flipboard.gui.section.SectionNavigation
import flipboard.gui.setRelativeMargins
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.getThemeData
import app.util.setTextOrHide

/**
 * Card view for a single article. A caller sets mustFullBleed and oneUp before measuring to force
 * the image-over-text layouts.
 */
class ArticleItemView(context: Context) : AbstractAdContainer(context), SectionItemView {
    /**
     * Child views are found by id in the layout that init inflates into this view.
     */
    private val excerptTextView: FLStaticTextView by ViewBindings.bindView(this, IdRes.article_item_excerpt)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, IdRes.article_item_image)
    private val imageAttributionTextView: TextView by ViewBindings.bindView(this, IdRes.article_item_image_attribution)
    private val titleTextView: TextView by ViewBindings.bindView(this, IdRes.article_item_title)
    private val buttonsContainerView: ViewGroup by ViewBindings.bindView(this, IdRes.article_item_buttons)
    private val flipButton: FLChameleonImageView by ViewBindings.bindView(this, IdRes.article_item_flip)
    private val overflowButton: FLChameleonImageView by ViewBindings.bindView(this, IdRes.article_item_overflow)
    private val attributionView: AttributionTablet by ViewBindings.bindView(this, IdRes.article_item_attribution)
    /**
     * Spacing used between the title and buttons, above text blocks, and between the two halves of
     * split layouts.
     */
    private val gap: Int by ViewBindings.bindDimen(this, DimenRes.article_item_gap)
    private val colorTitleInverted: Int by ViewBindings.bindColor(this, ColorRes2.title_inverted)
    /**
     * Read once from the theme at construction. Non-inverted layouts use it, while FULL_BLEED uses
     * colorTitleInverted because its title sits on the image.
     */
    private val titleColor = getThemeData(context, ColorRes.textPrimary)

    /**
     * Scoped to the host activity, so every card in that activity shares one instance. It is only
     * resolved on the first button click.
     */
    private val feedActionsViewModel: FeedActionsViewModel by getActivity().viewModels()

    /**
     * Taps on the image are passed to this view's own click handling, so touching the image acts
     * like touching the card.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { performClick() }

    private val longClickListener: View.OnLongClickListener = View.OnLongClickListener { performLongClick() }

    /**
     * Set only by bind, and only when both originSection and item are non-null.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    /**
     * When true and an image is usable, onMeasure picks a full-bleed layout. isSticky also reports
     * this value.
     */
    var mustFullBleed: Boolean = false
    /**
     * Only read when mustFullBleed is true. It selects FULL_BLEED_ONE_UP instead of FULL_BLEED.
     */
    var oneUp: Boolean = false

    init {
        LayoutInflater.from(context).inflate(LayoutRes.article_item, this)

        val padding = resources.getDimensionPixelSize(DimenRes.article_item_padding)
        setPadding(padding, padding, padding, padding)
        // Full-bleed layouts place the image at 0,0 and measure it at the full width, across the
        // padding, so children must be allowed to draw outside the padding.
        clipToPadding = false
    }

    override fun setPosition(offset: Int): Boolean = false

    override fun getView(): ArticleItemView = this

    override fun isSticky(): Boolean = mustFullBleed

    /**
     * Returns without changing any view if originSection or item is null, so the card keeps its
     * earlier content. Text direction comes from the item's language and is applied to the card
     * and both text views.
     */
    override fun bind(section: Section?, originSection: Section?, item: FeedItem?) {
        if (originSection == null || item == null) return
        feedItem = item

        val direction = app.feed.ShareHelper.getLayoutDirection(item.language)

        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrHide(item.strippedTitle)

        // Falls back to the primary item's plain text only when the stripped excerpt is null. A
        // blank excerpt does not fall back and ends up hidden below.
        var excerptText: String? = item.strippedExcerptText
        if (null == excerptText) {
            excerptText = item.primaryItem.plainText
        }

        if (excerptText.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            val authorOrSource = FeedItemUtils.getAuthorOrSource(originSection, item)
            // With an author or source "X" and excerpt "text", the shown excerpt is "X • text".
            // Without an author or source, only the text is shown.
            val excerpt = if (authorOrSource.isNullOrBlank()) {
                excerptText
            } else {
                "$authorOrSource • $excerptText"
            }
            excerptTextView.setTextWithLanguage(excerpt, item.language)
            excerptTextView.visibility = View.VISIBLE
        }

        // This only decides whether the image is shown at bind time. onMeasure makes its own
        // choice of layout and may hide the image again in IMAGE_RIGHT.
        val pegImage = item.availableImage

        if (pegImage != null) {
            // At most 4 croppable images; without any, the single available image is shown
            val images = item.getCroppableImages(4)

            imageView.setImages(
                if (images.isNotEmpty()) images else listOf(pegImage),
                clickListener,
                longClickListener
            )

            imageView.visibility = View.VISIBLE
            // Uppercased with the default locale. A null attribution hides the view.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase(Locale.getDefault()))
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(originSection, item)

        // Buttons
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // Listeners are replaced on every bind, so each click acts on the item and section
        // captured by the most recent bind.
        flipButton.setOnClickListener {
            feedActionsViewModel.handleFlipAction(
                SectionNavigation(getActivity(), originSection, "layout"),
                FeedActionsListenerAlt.FeedItemTarget(item, this@ArticleItemView, item.topicName)
            )
        }

        overflowButton.setOnClickListener {
            feedActionsViewModel.handleOpenItemAction(
                SectionNavigation(
                    getActivity(),
                    originSection,
                    "layout"
                ),
                FlipUiConfig.ItemFlipUiConfig(item = item, anchorView = overflowButton)
            )
        }
    }

    /**
     * Assumes every child's layout params are margin params. Any other type throws
     * ClassCastException.
     */
    private val View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = layoutParams as ViewGroup.MarginLayoutParams

    /**
     * onMeasure chooses the value and onLayout reads it, so both methods must handle the same set
     * of cases.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Starts as NO_IMAGE and is written only in onMeasure.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    /**
     * width and height are the right and bottom content edges in local coordinates, not sizes.
     * Each layoutTopAligned call returns the height it used, which is added to y to stack the next
     * child below.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y: Int
        val x = paddingLeft
        y = paddingTop
        val width = r - l - paddingRight
        val height = b - t - paddingBottom
        val helper = AbstractAdContainer
        when (imageLayout) {
            // Title and buttons share one row, and the row's height is the taller of the two. The
            // attribution goes below that row, then the excerpt.
            ImageLayout.NO_IMAGE -> {
                val h = max(
                    helper.layoutTopAligned(titleTextView, y, x, width, Gravity.START), // Title text
                    helper.layoutTopAligned(buttonsContainerView, y, x, width, Gravity.END) // Share, etc
                )
                y += h
                y += helper.layoutTopAligned(attributionView, y, x, width, Gravity.CENTER_HORIZONTAL) // Publisher Icon and name
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.CENTER_HORIZONTAL) // Excerpt

            }
            // The image starts at the view's top-left corner. Attribution and buttons are
            // bottom-aligned to the image's bottom edge, and the title sits above them, so all
            // three overlay the image. For example, with an image 400 tall and a 48-tall
            // attribution row, the title's bottom is at 352. After that, y restarts at the image
            // bottom for the attribution line and the excerpt.
            ImageLayout.FULL_BLEED -> {
                val imageBottom = imageView.measuredHeight
                y = imageBottom
                imageView.layout(0, 0, imageView.measuredWidth, y) // Image

                val h = max(
                    helper.layoutBottomAligned(attributionView, y, x, width, Gravity.START), // Publisher Icon and name
                    helper.layoutBottomAligned(buttonsContainerView, y, x, width, Gravity.END) // Share, etc
                )
                y -= h
                helper.layoutBottomAligned(titleTextView, y, x, width, Gravity.START) // Title

                y = imageBottom + helper.layoutTopAligned(imageAttributionTextView, imageBottom, x, width, Gravity.END) // Attribution
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.CENTER_HORIZONTAL) // Excerpt
            }
            // Buttons overlay the image's bottom edge. Below the image, title then attribution
            // form a start-side column, and image attribution then excerpt form an end-side
            // column. Both columns were measured at half width.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageBottom = imageView.measuredHeight
                y = imageBottom
                imageView.layout(0, 0, imageView.measuredWidth, y) // Image

                helper.layoutBottomAligned(buttonsContainerView, y, x, width, Gravity.END) // Share, etc
                y += helper.layoutTopAligned(titleTextView, y, x, width, Gravity.START) // Title
                helper.layoutTopAligned(attributionView, y, x, width, Gravity.START) // Publisher Icon and name

                y = imageBottom + helper.layoutTopAligned(imageAttributionTextView, imageBottom, x, width, Gravity.END) // Attribution
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.END) // Excerpt
            }
            // All children are stacked top to bottom: image, its attribution, the title/buttons
            // row, the publisher attribution, then the excerpt.
            ImageLayout.IMAGE_TOP -> {
                y += helper.layoutTopAligned(imageView, y, x, width, Gravity.CENTER_HORIZONTAL) // Image
                y += helper.layoutTopAligned(imageAttributionTextView, y, x, width, Gravity.END) // Attribution

                y += max(
                    helper.layoutTopAligned(titleTextView, y, x, width, Gravity.START),
                    helper.layoutTopAligned(buttonsContainerView, y, x, width, Gravity.END)
                )
                y += helper.layoutTopAligned(attributionView, y, x, width, Gravity.CENTER_HORIZONTAL) // Publisher Icon and name
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.CENTER_HORIZONTAL) // Excerpt
            }
            // The excerpt and image start at the same y. The excerpt is not advanced past, because
            // its text flows around the image through the exclusion set in onMeasure. The image
            // attribution sits under the image.
            ImageLayout.IMAGE_RIGHT -> {
                y += max(
                    helper.layoutTopAligned(titleTextView, y, x, width, Gravity.START),
                    helper.layoutTopAligned(buttonsContainerView, y, x, width, Gravity.END)
                )
                y += helper.layoutTopAligned(attributionView, y, x, width, Gravity.CENTER_HORIZONTAL) // Publisher Icon and name
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.CENTER_HORIZONTAL) // Excerpt
                y += helper.layoutTopAligned(imageView, y, x, width, Gravity.END) // Image
                helper.layoutTopAligned(imageAttributionTextView, y, x, width, Gravity.END) // Attribution
            }
            // Text runs down the start side. The image and buttons both start at the top padding
            // on the end side, and the image attribution is bottom-aligned to the bottom content
            // edge.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Text
                y += helper.layoutTopAligned(titleTextView, y, x, width, Gravity.START) // Title
                y += helper.layoutTopAligned(attributionView, y, x, width, Gravity.START) // Publisher Icon and name
                helper.layoutTopAligned(excerptTextView, y, x, width, Gravity.START) // Excerpt

                // Image
                helper.layoutTopAligned(imageView, paddingTop, x, width, Gravity.END) // Image
                helper.layoutBottomAligned(imageAttributionTextView, height, x, width, Gravity.END) // Attribution

                // Share buttons
                helper.layoutTopAligned(buttonsContainerView, paddingTop, x, width, Gravity.END) // Share, etc
            }
        }
    }

    /**
     * The spec sizes are used as given whatever their mode, and they are reported unchanged at the
     * end. Title size example: 320dp by 400dp with an 80-character title is not small (no
     * condition holds) and not large (width ≤ 500), so it is medium. 600dp by 400dp with a
     * 40-character title is large. A height of exactly 271dp can never give large.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val maxWidth = width - paddingLeft - paddingRight
        val maxHeight = height - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val widthInDp = maxWidth.toFloat() / density
        val heightInDp = maxHeight.toFloat() / density
        val titleLength = titleTextView.text.length
        val titleFontSize = if (widthInDp < 300 || heightInDp < 271 || titleLength > 100)
            DimenRes.article_item_title_small
        else if (widthInDp > 500 && heightInDp > 271 && titleLength < 60)
            DimenRes.article_item_title_large
        else
            DimenRes.article_item_title_medium
        // Set before any child is measured, so the title's measurement uses the new size.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleFontSize).toFloat())
        val availableImage = item.availableImage

        // Zero space, no image, or unknown image dimensions all give NO_IMAGE. This also keeps the
        // aspect divisions below from dividing by zero.
        imageLayout = if (maxWidth <= 0 || maxHeight <= 0 || availableImage == null
            || availableImage.original_width <= 0 || availableImage.original_height <= 0
        ) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
        } else {
            // needsCrop holds when the view is more than twice as wide, relative to its height, as
            // the image. For a 800x300 view and a 1200x900 image: 2.67 / 1.33 = 2.0, which is not
            // greater than 2, so needsCrop is false.
            val maxAspect = 2.0f
            val aspect = availableImage.original_width.toFloat() / availableImage.original_height
            val viewAspect = maxWidth.toFloat() / maxHeight
            val needsCrop = viewAspect / aspect > maxAspect
            // This is the height left in dp after scaling the image to the full content width.
            // Example with density 2, content 600x1000 and image 1200x800: the scaled height is
            // 400, leaving 300dp, which is above 240. The image is landscape and wider than 200,
            // so the result is IMAGE_TOP.
            val remainingSpace = (maxHeight - maxWidth * availableImage.original_height / availableImage.original_width.toFloat()) / density
            if (remainingSpace > 240 && availableImage.original_width > availableImage.original_height
                && availableImage.original_width > maxWidth / 3.0f
            ) {
                ImageLayout.IMAGE_TOP
            } else if (needsCrop) {
                ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                ImageLayout.IMAGE_RIGHT
            }
        }

        // Each branch below sets different margins, so these three are cleared first. Otherwise a
        // margin from an earlier layout choice would carry over.
        titleTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        excerptTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        buttonsContainerView.marginLayoutParams.setMargins(0, 0, 0, 0)

        val helper = AbstractAdContainer
        when (imageLayout) {
            // Buttons are measured first so the title gets the width left beside them. The excerpt
            // gets the height left under the title row and the attribution.
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                flipButton.bindChameleonState(false, false)
                overflowButton.bindChameleonState(false, false)
                titleTextView.setTextColor(titleColor)

                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, 0)
                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.getOuterWidth(buttonsContainerView), heightMeasureSpec, 0)

                measureChildSimple(attributionView, widthMeasureSpec, heightMeasureSpec)

                val topHeight = Math.max(
                    helper.getOuterHeight(buttonsContainerView),
                    helper.getOuterHeight(titleTextView)
                ) + helper.getOuterHeight(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, topHeight)
            }

            // The image is measured at the full width, not the padded width, and at most four
            // fifths of the height (800 of 1000). The overlay and inverted colours keep the title
            // and buttons readable on the image. The excerpt's used height counts the image, the
            // image attribution and the bottom padding.
            ImageLayout.FULL_BLEED -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorRes2.image_overlay)
                attributionView.setInverted(true)
                flipButton.bindChameleonState(true, false)
                overflowButton.bindChameleonState(true, false)
                titleTextView.setTextColor(colorTitleInverted)

                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, gap)

                helper.measureWithSpecs(imageView, makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height * 4 / 5, AT_MOST))

                measureChildSimple(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val topHeight = helper.getOuterHeight(imageView) + helper.getOuterHeight(imageAttributionTextView)

                helper.measureWithMargins(excerptTextView,
                    makeMeasureSpec(maxWidth, EXACTLY), 0, makeMeasureSpec(height, AT_MOST), topHeight + paddingBottom
                )
                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, helper.getOuterWidth(buttonsContainerView), heightMeasureSpec, 0)
                measureChildSimple(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }

            // Text is split into two columns, each half the padded width minus the gap. For
            // example, 1000 and 16 give 492. The image is measured with the attribution and title
            // heights counted as already used. restHeight is what is left under the image for the
            // end-side column.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorRes2.image_overlay)
                attributionView.setInverted(false)
                flipButton.bindChameleonState(true, false)
                overflowButton.bindChameleonState(true, false)
                titleTextView.setTextColor(titleColor)

                titleTextView.marginLayoutParams.topMargin = gap
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.bottomMargin = gap

                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val halfWidth = (maxWidth - gap) / 2
                val halfWidthSpec = makeMeasureSpec(halfWidth, EXACTLY)

                var topHeight = 0
                helper.measureWithSpecs(attributionView, halfWidthSpec, heightMeasureSpec)
                topHeight += helper.getOuterHeight(attributionView)
                helper.measureWithMargins(titleTextView, halfWidthSpec, 0, heightMeasureSpec, topHeight)
                topHeight += helper.getOuterHeight(titleTextView)

                helper.measureWithMargins(imageView, makeMeasureSpec(width, EXACTLY), 0, heightMeasureSpec, topHeight)
                val restHeight = height - helper.getOuterHeight(imageView) - paddingBottom

                val restHeightSpec = makeMeasureSpec(restHeight, AT_MOST)
                helper.measureWithSpecs(imageAttributionTextView, halfWidthSpec, restHeightSpec)
                helper.measureWithMargins(excerptTextView, halfWidthSpec, 0, restHeightSpec, helper.getOuterHeight(imageAttributionTextView))
            }

            // The image fills the padded width and is at most three fifths of the padded height.
            // Attribution is measured before the title row, although onLayout places the title row
            // first. Both heights are added into topHeight either way.
            ImageLayout.IMAGE_TOP -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                flipButton.bindChameleonState(false, false)
                overflowButton.bindChameleonState(false, false)
                titleTextView.setTextColor(titleColor)

                titleTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, gap, 0, 0)

                helper.measureWithSpecs(imageView, makeMeasureSpec(maxWidth, EXACTLY), makeMeasureSpec(maxHeight * 3 / 5, AT_MOST))

                measureChildSimple(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                var topHeight = helper.getOuterHeight(imageView) + helper.getOuterHeight(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, topHeight)
                topHeight += helper.getOuterHeight(attributionView)

                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.getOuterWidth(buttonsContainerView), heightMeasureSpec, topHeight)
                topHeight += Math.max(helper.getOuterHeight(buttonsContainerView), helper.getOuterHeight(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, topHeight)
            }

            // The image box is at most half the padded width minus the gap, and the height left
            // under the top rows. It is shrunk to fit the image's aspect ratio. Example: box
            // 492x300 with aspect 1.5 gives 1.64 > 1.5, so the width becomes 450. With aspect 2
            // instead, the height becomes 246.
            ImageLayout.IMAGE_RIGHT -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                flipButton.bindChameleonState(false, false)
                overflowButton.bindChameleonState(false, false)
                titleTextView.setTextColor(titleColor)

                buttonsContainerView.marginLayoutParams.setRelativeMargins(gap, 0, 0, 0)

                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildSimple(attributionView, widthMeasureSpec, heightMeasureSpec)

                var topHeight = helper.getOuterHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.getOuterWidth(buttonsContainerView), heightMeasureSpec, topHeight)
                topHeight += Math.max(helper.getOuterHeight(buttonsContainerView), helper.getOuterHeight(titleTextView))

                var imageWidth = (maxWidth - gap) / 2
                var imageHeight = maxHeight - topHeight
                // This cannot be null here, because a null image already led to NO_IMAGE above.
                val aspectRatio = availableImage!!.aspectRatio()
                if (imageWidth.toFloat() / imageHeight.toFloat() <= aspectRatio) {
                    imageHeight = (imageWidth.toFloat() / aspectRatio).toInt()
                } else {
                    imageWidth = (imageHeight.toFloat() * aspectRatio).toInt()
                    // Too narrow to be worth showing
                    if (imageWidth < 120) {
                        // An image narrower than 120 stays hidden until the next bind sets it
                        // visible again.
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                helper.measureWithSpecs(imageView, makeMeasureSpec(imageWidth, EXACTLY), makeMeasureSpec(imageHeight, EXACTLY))

                val imageOuterWidth = helper.getOuterWidth(imageView)
                val imageOuterHeight = helper.getOuterHeight(imageView)
                helper.measureWithMargins(imageAttributionTextView, makeMeasureSpec(imageOuterWidth, AT_MOST), 0, makeMeasureSpec(maxHeight, AT_MOST), topHeight + imageOuterHeight)

                // The exclusion is given the width left beside the image and the combined height
                // of the image and its attribution, so the excerpt's text flows around the image
                // that onLayout places at the excerpt's top.
                excerptTextView.setExclusion(FLStaticTextView.Corner.TOP_RIGHT, maxWidth - (gap + imageOuterWidth), imageOuterHeight + helper.getOuterHeight(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, topHeight)
            }

            // The image attribution is first measured at half width, so the image gets the full
            // height minus the attribution line. The attribution is then measured again at the
            // image's actual width. All text columns exclude the image width plus the gap. The
            // buttons sit over the image, so they use the inverted chameleon state.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorRes2.image_overlay)
                attributionView.setInverted(false)
                flipButton.bindChameleonState(true, false)
                overflowButton.bindChameleonState(true, false)
                titleTextView.setTextColor(titleColor)

                buttonsContainerView.marginLayoutParams.setRelativeMargins(0, gap, gap, 0)

                measureChildSimple(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val halfWidth = (maxWidth - gap) / 2
                val maxSize = makeMeasureSpec(maxHeight, AT_MOST)
                val halfSize = makeMeasureSpec(halfWidth, AT_MOST)
                helper.measureWithSpecs(imageAttributionTextView, halfSize, maxSize)
                helper.measureWithMargins(imageView, halfSize, 0, maxSize, helper.getOuterHeight(imageAttributionTextView))

                val imageWidth = helper.getOuterWidth(imageView)
                val topWidthSpec = makeMeasureSpec(imageWidth, AT_MOST)
                helper.measureWithSpecs(imageAttributionTextView, topWidthSpec, maxSize)

                val sideWidth = imageWidth + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, sideWidth, heightMeasureSpec, 0)
                var topHeight = helper.getOuterHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, sideWidth, heightMeasureSpec, topHeight)
                topHeight += helper.getOuterHeight(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, sideWidth, heightMeasureSpec, topHeight)
            }
        }
        // The view always reports exactly the size it was offered, whatever the chosen layout.
        setMeasuredDimension(width, height)
    }

    companion object
}
