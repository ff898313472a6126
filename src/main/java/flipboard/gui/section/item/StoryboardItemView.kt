/*
 * Renders a storyboard feed item. Its content comes from the item's referenced item when one
 * exists. bind fills the tile image and colors, title, description, author row, action bar, type
 * label, pinned tag and an optional brand sponsor header. The tile image's background color hint
 * decides the text colors, action bar inversion and background colors. The hint plus the theme
 * decide which sponsor logo loads. setActive logs an ad impression for items carrying an ad, and
 * attaching to a window subscribes the pinned tag to live pinned state once bind has stored a
 * section and item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag
import app.util.getThemeData
import app.util.isInDarkTheme
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import app.feed.AdLauncher
import app.feed.AuthorSectionLinks
import kj.ImageLoader
import app.feed.getActivity
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class StoryboardItemView(context: Context) : ConstraintLayout(context), SectionItemView {
    private val itemImage: FLMediaView
    private val titleView: TextView
    private val descriptionView: TextView
    private val pinnedTag: PinnedItemTag
    private val authorDetailContainer: View
    private val publisherDetailContainer: View
    private val authorImage: FLMediaView
    private val authorContainer: TextView
    private val authorName: TextView
    private val itemTypeLabel: TextView
    private val contentBackground: View
    private lateinit var section: Section
    private val actionBar: ItemActionBar
    private lateinit var item: FeedItem
    /**
     * Is item.refersTo when present, else item itself. Display fields come from here, while the
     * pinned flag, the ad and the id used for pinned observation come from item.
     */
    private lateinit var contentItem: FeedItem
    private val sponsoredHeader: View
    private val sponsoredBrandName: TextView
    private val sponsoredImage: ImageView
    private val sponsoredPresentedBy: TextView
    private val sponsoredOpenView: View
    private val feedActionsViewModel: FeedActionsViewModel by getActivity().viewModels()

    init {
        // Inflating with this as root attaches the layout's children to this view, so lookups
        // through layout and through this search the same tree.
        val layout = LayoutInflater.from(context)
            .inflate(LayoutRes.storyboard_item_layout, this)

        itemImage = findViewById(IdRes.storyboard_item_image)
        titleView = findViewById(IdRes.storyboard_item_title)
        descriptionView = findViewById(IdRes.storyboard_item_description)
        pinnedTag = findViewById(IdRes.storyboard_item_pinned_tag)
        authorDetailContainer = layout.findViewById(IdRes.storyboard_item_header_detail_container)
        publisherDetailContainer =
            layout.findViewById(IdRes.storyboard_item_publisher_detail_container)
        // The avatar, curated-by label and curator name are looked up inside the publisher
        // container.
        authorImage = publisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)
        authorContainer = publisherDetailContainer.findViewById(IdRes.storyboard_item_curated_by)
        authorName = publisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)
        contentBackground = findViewById(IdRes.storyboard_item_content_background)
        actionBar = findViewById(IdRes.storyboard_item_action_bar)
        sponsoredHeader = layout.findViewById(IdRes.sponsored_storyboard_header)
        sponsoredBrandName = sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_brand_name)
        sponsoredImage = sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_image)
        sponsoredPresentedBy =
            sponsoredHeader.findViewById(IdRes.sponsored_gateway_header_presented_by)
        sponsoredOpenView = sponsoredHeader.findViewById(IdRes.sponsored_gateway_open_sponsor_view)
        itemTypeLabel = authorDetailContainer.findViewById(IdRes.franchise_carousel_item_type)
    }

    /**
     * Must only run after bind has set item and contentItem. For example, with a tile color hint
     * and a light theme, the dark-mode logo URL is chosen.
     */
    private fun loadSponsorLogo() {
        // A tinted section background or a dark theme needs the dark mode logo
        val imageUrl = when (item.section?.tileImage?.backgroundColorHint != null || isInDarkTheme(context)) {
            true -> contentItem.sponsoredItemLogoImageUrlDarkMode
            else -> contentItem.sponsoredItemLogoImageUrlLightMode
        }

        if (imageUrl != null) {
            ImageLoader
                .newRequestBuilder(context)
                .load(imageUrl.toString())
                .build()
                .into(sponsoredImage)
        } else {
            // A missing logo URL hides the image view instead of leaving a stale image.
            sponsoredImage.visibility = View.GONE
        }
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            this.authorImage.visibility = View.GONE
        } else {
            // Visibility is set on both branches, so a rebound view does not keep the previous
            // item's avatar state.
            this.authorImage.visibility = View.VISIBLE
            ImageLoader
                .newRequestBuilder(context)
                .circleCrop()
                .placeholder(DrawableRes.placeholder)
                .load(authorImage)
                .into(this.authorImage)
        }
    }

    private fun setupAuthorDetailClickListener(link: ValidSectionLink?) {
        // Replaces any earlier listener on each bind. With a null link the container still takes
        // clicks but does nothing.
        publisherDetailContainer.setOnClickListener {
            link?.let {
                val sectionLauncher = SectionLauncher.factory.fromValidLink(link)
                sectionLauncher.launch(context, "sectionLink")
            }
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        val lockedImageResource =
            if (item.verifiedType == null) 0 else DrawableRes.verified_icon
        authorName.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0,
            lockedImageResource, 0
        )
        authorName.setTextOrHide(item.authorDisplayName)
    }

    private fun setupTileImage(item: FeedItem) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            itemImage.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context)
                .load(tileImage)
                .into(itemImage)
        } else {
            itemImage.visibility = View.GONE
        }

        var colorHint = tileImage?.backgroundColorHint
        // For example, a tile with a color hint on an item whose render hints prefer a neutral
        // background ends up with no hint. It then gets theme colors and a non-inverted action
        // bar.
        if (colorHint != null && item.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            colorHint = null
        }
        actionBar.inverted = colorHint != null

        // Text colors and the sponsor tint are set only when there is no hint. With a hint, they
        // keep whatever the layout or a previous bind gave them.
        if (colorHint == null) {
            val themeColor = getThemeData(context, ColorRes.storyboard_text)
            authorContainer.setTextColor(themeColor)
            sponsoredPresentedBy.setTextColor(themeColor)
            authorName.setTextColor(themeColor)
            descriptionView.setTextColor(themeColor)
            sponsoredBrandName.setTextColor(themeColor)

            sponsoredOpenView.backgroundTintList =
                ColorStateList.valueOf(getThemeData(context, ColorRes.storyboard_sponsored_tint))
        }

        // The content area and the sponsor header share one background: the hint, or the theme's
        // storyboard background.
        contentBackground.setBackgroundColor(
            colorHint ?: getThemeData(context, ColorRes.storyboard_background)
        )

        sponsoredHeader.setBackgroundColor(
            colorHint ?: getThemeData(context, ColorRes.storyboard_background)
        )
    }

    override fun setPosition(position: Int): Boolean {
        val itemLayoutParams = itemImage.layoutParams

        (itemLayoutParams as MarginLayoutParams).topMargin = position

        return true
    }

    override fun setActive(active: Boolean): Boolean {
        val adHolder = item.adHolder
        val ad = adHolder?.ad
        // Logs on every call with active true while the item has an ad. The flag is returned
        // unchanged either way.
        if (active && ad != null) {
            AdManager2.logImpression(
                item.impressionValue, AdManager2.AdEvent2.IMPRESSION,
                ad.impression_tracking_urls, false, ad, this
            )
        }

        return active
    }

    /**
     * A null section leaves the view unchanged. A null item stores the section but touches no
     * views and leaves item unset.
     */
    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section

        if (item == null) {
            return
        }

        this.item = item
        contentItem = item.refersTo ?: item
        // A sponsored storyboard that is not brand-sponsored shows the sponsored-content label;
        // every other item shows the article label.
        val showAuthorLabel =
            contentItem.isSponsoredStoryboard && !contentItem.isSponsoredByBrand
        val authorLink = AuthorSectionLinks.toSectionLink(contentItem)

        // Runs first so the colors are in place before the text fields below are filled.
        setupTileImage(contentItem)

        titleView.text = contentItem.title
        // A caption that is not blank hides the description entirely, even when a description
        // exists.
        if (contentItem.captionText?.isNotBlank() == true) {
            // items with a caption show no description
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.setTextOrHide(contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem, this)
        itemTypeLabel.setTextOrHide(
            if (showAuthorLabel) {
                context.getText(StringRes.sponsored_content_label)
            } else {
                context.getText(StringRes.article_type_label)
            }
        )
        setupAuthorDetailClickListener(authorLink)
        // Initial pinned state; onAttachedToWindow keeps it updated afterwards.
        pinnedTag.isVisible = item.pinned

        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = View.VISIBLE
            sponsoredBrandName.setTextOrHide(contentItem.sponsoredBy)
            sponsoredPresentedBy.setTextOrHide(context.getText(StringRes.presented_by))
            loadSponsorLogo()
            // Without a sponsor URL the click listener is cleared, so a reused view cannot open
            // the previous sponsor.
            val hasSponsorUrl = !contentItem.sponsorUrl.isNullOrBlank()
            if (!hasSponsorUrl) {
                sponsoredOpenView.visibility = View.GONE
                sponsoredHeader.setOnClickListener(null)
            } else {
                sponsoredOpenView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener {
                    // Clickout items open the URL in an outside app through a view intent. The
                    // others go through AdLauncher with the URL as a deep link.
                    if (contentItem.sponsoredUrlClickout) {
                        val launchSponsorUrl =
                            Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
                        // If no activity can handle the URL, the click is ignored.
                        if (launchSponsorUrl.resolveActivity(context.packageManager) != null) {
                            getActivity().startActivity(launchSponsorUrl)
                        }
                    } else {
                        AdLauncher.launch(
                            context,
                            content = null,
                            deepLink = contentItem.sponsorUrl,
                            sectionId = "layout"
                        )
                    }
                }
            }
        } else {
            sponsoredHeader.visibility = View.GONE
        }
    }

    /**
     * Throws if bind has not yet received a non-null item.
     */
    override fun getItem(): FeedItem = item

    override fun getView() = this

    override fun isSticky(): Boolean {
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The isInitialized checks skip subscribing when the view is attached before a successful
        // bind, so such a view gets no live pinned updates until it is attached again.
        if (::section.isInitialized && ::item.isInitialized) {
            section
                .observePinned(this, item.id)
                .subscribe { pinnedTag.isVisible = it }
        }
    }
}
