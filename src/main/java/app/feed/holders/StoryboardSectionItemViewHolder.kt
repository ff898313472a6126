/*
 * Binds a storyboard cell. The cell has a tile image whose color hint can tint its backgrounds, a
 * title and description, and a publisher row with avatar, verified badge and a link to the
 * author's section. It also holds an action bar, an attribution bar, and a sponsor header for
 * brand-sponsored items. bind accepts only storyboard and sponsored storyboard package items and
 * stores the feed item and overlay flag that the init click listener reads later. It then runs the
 * color step before the text, publisher and sponsor steps. For sponsored items the sponsor header
 * stands in for the attribution row, which is hidden and removed from layout.
 */
package app.feed.holders

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.getThemeData
import app.util.isInDarkTheme
import app.util.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import app.feed.AuthorSectionLinks
import kj.ImageLoader
import app.feed.SectionActions
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import android.content.Context

/**
 * Storyboard cell with a cover image, publisher details and an optional sponsor header.
 */
internal class StoryboardSectionItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: SectionActions
) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.storyboard_item, parent, false)) {

    private val itemImage: FLMediaView = itemView.findViewById(IdRes.storyboard_item_image)
    private val titleView: TextView = itemView.findViewById(IdRes.storyboard_item_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.storyboard_item_description)
    private val sponsorHeader: View = itemView.findViewById(IdRes.storyboard_item_sponsor_header)
    private val sponsorBrandName: TextView = sponsorHeader.findViewById(IdRes.sponsored_gateway_header_brand_name)
    private val sponsorImage: ImageView = sponsorHeader.findViewById(IdRes.sponsored_gateway_header_image)
    private val sponsorPresentedBy: TextView = sponsorHeader.findViewById(IdRes.sponsored_gateway_header_presented_by)
    private val sponsorOpenView: View = sponsorHeader.findViewById(IdRes.sponsored_gateway_open_sponsor_view)
    private val typeIndicatorContainer: View = itemView.findViewById(IdRes.storyboard_item_type_indicator_container)
    private val itemTypeLabel: TextView = typeIndicatorContainer.findViewById(IdRes.franchise_carousel_item_type)
    private val publisherDetailContainer: View = itemView.findViewById(IdRes.storyboard_item_publisher_detail_container)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)
    private val contentBackground: View = itemView.findViewById(IdRes.storyboard_item_content_background)
    private val itemActions: ActionBarViewHolder = ActionBarViewHolder(itemView, actionHandler, true, true)
    /**
     * Built with overlay colors and with the flag that sets its container gone when attribution is
     * hidden. It uses the constructor's section, not the one later passed to bind.
     */
    private val attributionBar = AttributionBar(section, itemView, actionHandler, true, true)
    /**
     * Set on every bind and read by the item click listener, so a click can open an article only
     * after the first bind.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Passed to toValidItem on click; sponsored items always reset it to false.
     */
    private var useOverlay: Boolean = false

    init {
        itemView.setOnClickListener {
            // A click does nothing when toValidItem returns null for the item.
            contentItem.toValidItem(useOverlay)?.let { validItem ->
                actionHandler.openArticle(validItem, itemView, "layout")
            }
        }
    }

    /**
     * Only StoryboardItem and SponsoredStoryboardAdItem are accepted; any other package type throws, so the
     * adapter must route only these two here.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        val context: Context = itemView.context
        val image: Image?
        if (packageItem is StoryboardItem) {
            contentItem = packageItem.feedItem
            useOverlay = packageItem.useOverlay
            image = packageItem.sectionImage
        } else if (packageItem is SponsoredStoryboardAdItem) {
            contentItem = packageItem.feedItem
            useOverlay = false
            image = packageItem.sectionImage
        } else {
            throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        bindTileColors(contentItem, context)

        titleView.text = contentItem.title
        val captionText = contentItem.captionText
        // A non-blank caption hides the description rather than showing both.
        if (!captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            setTextOrHide(descriptionView, contentItem.description)
        }
        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)
        itemActions.bind(contentItem)

        setTextOrHide(itemTypeLabel, context.getText(StringRes.storyboard_item_type_label))
        // The link is resolved once per bind and captured by a new listener that replaces the
        // previous item's. When the link is null the container stays clickable but a click does
        // nothing.
        val link: ValidSectionLink? = AuthorSectionLinks.toSectionLink(contentItem)
        publisherDetailContainer.setOnClickListener {
            if (link != null) {
                actionHandler.openSubsection(link, "sectionLink")
            }
        }

        if (contentItem.isSponsoredByBrand) {
            setTextOrHide(sponsorBrandName, contentItem.sponsoredBy)
            setTextOrHide(sponsorPresentedBy, context.getText(StringRes.presented_by))
            bindSponsorLogo(image, contentItem)

            val sponsorUrl = contentItem.sponsorUrl
            if (!sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { actionHandler.openUrl(sponsorUrl) }
            } else {
                sponsorOpenView.visibility = View.GONE
                // Clearing the listener still leaves an Android view clickable, so clickable is
                // reset explicitly.
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE
            // Sponsored items hide attribution. An unsponsored bind passes false, which can bring
            // back a container that a previous sponsored bind set gone.
            attributionBar.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            attributionBar.bind(contentItem, false)
        }
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context = itemView.context
        // Without a section image the light logo is used unless the dark theme is active
        val logoUrl = if (image == null && !isInDarkTheme(context)) {
            item.sponsoredItemLogoImageUrlLightMode
        } else {
            item.sponsoredItemLogoImageUrlDarkMode
        }

        // A null URL hides the logo view; otherwise the URL's string form is loaded into it.
        if (logoUrl?.toString() != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context)
                .loadUrl(logoUrl.toString())
                .add()
                .intoImageView(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        // A missing author image hides only the avatar. The publisher row's own visibility is
        // decided by bindAuthorName, which runs next and can hide the avatar along with the row.
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context).circleCrop()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(authorImage)
                    .into(publisherAvatar)
        }
    }

    private fun bindAuthorName(item: FeedItem) {
        val authorDisplayName = item.authorDisplayName
        // A blank display name hides the whole publisher row, including the avatar and its section
        // link.
        if (authorDisplayName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE

            // Zero means no drawable, so the end slot is cleared for unverified authors. The
            // relative call places the badge after the name in either text direction.
            val rightDrawable = if (item.verifiedType != null) {
                DrawableRes.ic_verified_badge
            } else {
                0
            }
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rightDrawable, 0)

            setTextOrHide(curatorNameView, authorDisplayName)
        }
    }

    private fun bindTileColors(contentItem: FeedItem, context: Context) {
        val feedSection = contentItem.section
        val feedImage = feedSection?.tileImage
        if (feedImage != null) {
            ImageLoader.newRequestBuilder(context)
                    .load(feedImage)
                    .into(itemImage)
        } else {
            // Clearing keeps a recycled cell from showing the previous item's tile.
            itemImage.clear()
        }

        val bgColor: Int?

        if (feedImage?.backgroundColorHint != null
                && contentItem.itemRenderHints?.prefersNeutralBackgroundColor != true) {
            bgColor = feedImage.backgroundColorHint
        } else {
            bgColor = null
        }
        // Text turns white over a hinted color and otherwise follows the theme's primary text
        // color. The open-sponsor button tint follows the same choice.
        val textColor = if (bgColor == null) getThemeData(context, ColorRes.textPrimary) else Color.WHITE

        curatedByView.setTextColor(textColor)
        sponsorPresentedBy.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        sponsorBrandName.setTextColor(textColor)
        sponsorOpenView.setBackgroundTintList(ColorStateList.valueOf(
                if (bgColor == null) getThemeData(context, ColorRes.buttonBackground) else Color.WHITE))
        // The content area and the sponsor header share the hinted color, or the theme background
        // when there is none.
        contentBackground.setBackgroundColor(bgColor ?: getThemeData(context, ColorRes.background))
        sponsorHeader.setBackgroundColor(bgColor ?: getThemeData(context, ColorRes.background))
    }
}
