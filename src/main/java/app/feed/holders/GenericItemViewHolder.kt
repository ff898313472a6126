/*
 * Binds a generic post package item into one of three inflated layouts and sends clicks to
 * SectionActions. create picks the layout from the view type and derives the overlay and
 * small-size flags. bind then casts the package and delegates the header, attribution and overflow
 * parts to helpers. After that it fills in the media, paywall, title, summary, avatar and byline.
 * The bound item is kept in genericItem so that the click listeners set at construction act on
 * whatever was bound last.
 */
package app.feed.holders

import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import app.feed.FeedTextFormatter
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.holders.FeedAdapter.ViewTypes.ViewType
import app.util.getColor
import app.util.resolveColor
import app.util.setTextOrHide
import app.feed.item.LinkedItem
import app.feed.item.AudioItem as SquareItem
import app.feed.item.YoutubeItem
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

/**
 * Several views are nullable because not every layout chosen in create contains them, and each use
 * of those views goes through a null check or a safe call.
 */
internal class PostViewHolder private constructor(section: Section, itemView: View, private val isOverlay: Boolean, private val isSmallSize: Boolean, private val actionHandler: SectionActions) : ItemViewHolder(itemView) {
    private val mediaContainerLayout: FixedAspectRatioFrameLayout? = itemView.findViewById(IdRes.package_item_generic_media_container)
    private val placeholder: View? = itemView.findViewById(IdRes.package_item_generic_placeholder)
    private val mediaViewGroup: FLMediaViewGroup? = itemView.findViewById(IdRes.package_item_generic_media_group)
    private val mediaView: FLMediaView? = itemView.findViewById(IdRes.package_item_generic_media)
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(IdRes.package_item_generic_paywall_indicator)
    private val title: TextView = itemView.findViewById(IdRes.package_item_generic_title)
    private val summary: TextView? = itemView.findViewById(IdRes.package_item_generic_summary)
    private val publisherAvatar: FLMediaView = itemView.findViewById(IdRes.package_item_generic_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(IdRes.package_item_generic_publisher_name)

    private val spanColor: Int by bindColor(ColorRes2.accent)
    /**
     * Byline color for overlay-style holders, read once at construction; non-overlay holders
     * resolve a theme attribute on each bind instead.
     */
    private val overlayColor: Int = getColor(itemView.context, ColorRes2.byline_overlay)

    /**
     * These helpers are built once per holder and rebound on every bind; the overlay flag is
     * passed on so they render in the card's style.
     */
    private val headerHelper: ActionBarViewHolder = ActionBarViewHolder(itemView, actionHandler, true, isOverlay)
    private val footerHelper: AttributionBar = AttributionBar(section, itemView, actionHandler, isOverlay)
    private val sectionLinkHelper: OverflowBinder = OverflowBinder(itemView, actionHandler)

    /**
     * Assigned by bind and read by both click handlers, so a tap before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var genericItem: GenericPackageItem

    init {
        itemView.setOnClickListener { onItemClicked(itemView) }
        publisherAvatar.setOnClickListener { onImageClicked() }
    }

    private fun onItemClicked(itemView: View) {
        // an audio item plays (or pauses) in place; any other item opens its article
        val item = genericItem.item
        if (item is SquareItem<FeedItem>) {
            actionHandler.toggleAudio(item)
            return
        }
        actionHandler.openArticle(item, itemView, "layout")
    }

    /**
     * The avatar only leads somewhere when the item has a section link; without one, the tap is
     * ignored.
     */
    private fun onImageClicked() {
        val link = genericItem.link ?: return
        actionHandler.openSubsection(link)
    }

    /**
     * Any package other than a GenericPackageItem fails this cast. The helpers are bound first
     * because the avatar step below asks footerHelper whether an actor is shown.
     */
    public override fun bind(packageItem: PackageItem, section: Section) {
        genericItem = packageItem as GenericPackageItem
        headerHelper.bindPackage(genericItem)
        footerHelper.bind(genericItem.item.legacyItem, genericItem.isInGroup)
        sectionLinkHelper.bindItem(genericItem.item)

        // Audio items get a square media container; all others get a ratio of about 1.78 wide to 1
        // tall.
        mediaContainerLayout?.aspectRatio = if (packageItem.item is SquareItem<*>) 1.0f else 1.7778f

        val context = itemView.context
        // A layout with a single media view loads only the first image, passing null when there
        // are none; a layout with a media group gets every image.
        if (mediaView != null) {
            val image = genericItem.images?.firstOrNull()
            ImageLoader.newRequestBuilder(context).fromValidImage(image).into(mediaView)
        } else {
            val media: List<FLMediaViewGroup.MediaItem.Image>? = genericItem.images?.let { images -> images.map { FLMediaViewGroup.MediaItem.Image(it) } }
            when {
                // With no images, the media area and placeholder are removed and the summary may
                // use 4 lines; with any image it is limited to 2.
                media.isNullOrEmpty() -> {
                    summary?.maxLines = 4
                    mediaContainerLayout?.visibility = View.GONE
                    placeholder?.visibility = View.GONE
                }
                else -> {
                    summary?.maxLines = 2
                    mediaContainerLayout?.visibility = View.VISIBLE
                    placeholder?.visibility = View.VISIBLE
                    mediaViewGroup?.setMediaItems(media, null, null)
                }
            }
        }

        paywallIndicator.visibility = if (packageItem.item.hasPaywall()) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(isOverlay)
        paywallIndicator.setUseSmallVariant(isSmallSize)

        // A prefix of 3 with the title "Budget" renders as "3. Budget", and only "3. " is
        // accent-colored.
        val styledTitle = if (genericItem.prefix == null) {
            genericItem.title
        } else {
            buildSpannedString {
                inSpans(ForegroundColorSpan(spanColor)) { append("${genericItem.prefix}. ") }
                append(genericItem.title)
            }
        }
        title.text = styledTitle

        // ITEM_POST_MEDIUM and ITEM_POST_LARGE share one layout, so this check is what limits the
        // summary to the large variant.
        if (genericItem.viewType == ViewType.ITEM_POST_LARGE) {
            summary?.setTextOrHide(genericItem.summary)
        } else {
            summary?.visibility = View.GONE
        }

        val link = genericItem.link
        val image = link?.image
        // Hidden when the link has no image or the attribution bar already shows an actor.
        if (image == null || footerHelper.hasActor()) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context)
                    .fromValidImage(image)
                    .placeholderRes(DrawableRes.image_placeholder)
                    .withDefaultBorder()
                    .into(publisherAvatar)
        }

        val itemPrice = genericItem.item.item.itemPrice
        val bylineColor = if (isOverlay) overlayColor else resolveColor(context, ColorRes.byline_text)
        val typeface = FlipboardManager.instance.defaultTypeface
        val isYoutube = genericItem.item is YoutubeItem

        // The trailing lambda opens a subsection for any link the formatter makes tappable inside
        // the byline.
        publisherName.text = FeedTextFormatter.buildByline(
                context,
                link,
                genericItem.name,
                itemPrice,
                bylineColor,
                typeface,
                isYoutube,
                (genericItem.item as? LinkedItem)?.attribution
        ) { l -> actionHandler.openSubsection(l) }

        // A resource id of 0 removes the badge, so a badge left over from a previous bind does not
        // carry over.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (genericItem.hasPublisherBadge) DrawableRes.publisher_badge else 0, 0, 0, 0)
    }

    fun refreshPaywall() {
        paywallIndicator.showHintIfNeeded()
    }

    companion object {

        /**
         * Throws IllegalArgumentException for non-post types. The full-page flag is passed as
         * isOverlay, so only ITEM_POST_FULL_PAGE gets overlay styling, and only ITEM_POST_SMALL
         * gets the small paywall variant.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): PostViewHolder {
            val resId = when (viewType) {
                ViewType.ITEM_POST_FULL_PAGE -> LayoutRes.package_item_generic_full_page
                ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE -> LayoutRes.package_item_generic
                ViewType.ITEM_POST_SMALL -> LayoutRes.package_item_generic_small
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostViewHolder::class.java.simpleName}!")
            }

            val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            val fullSize = viewType == ViewType.ITEM_POST_FULL_PAGE
            val smallSize = viewType == ViewType.ITEM_POST_SMALL

            return PostViewHolder(section, view, fullSize, smallSize, actionHandler)
        }
    }
}
