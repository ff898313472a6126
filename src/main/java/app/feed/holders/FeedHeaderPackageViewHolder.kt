/*
 * Draws a package header row. bind casts the package to FeedHeaderItem, stores it for the author
 * click handler, and sets every view from it, showing or hiding each one so a recycled holder
 * keeps nothing from an earlier package. The cover image and its attribution set the image
 * container's bottom margin. The author line, verified icon and follow button come from the cover
 * item's FeedItem, and subtitle links open subsections through SectionActions.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import app.R
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.buildAuthorSectionLinks
import app.feed.linkifyText
import app.util.getColor
import app.util.getThemeData
import app.util.setTextOrHide
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class FeedHeaderPackageViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions,
) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)
), ActivePageRecyclerViewWrapper.HeaderVisibilityAware {

    /**
     * All views are looked up once at construction and reused on every bind.
     */
    private val headerImageContainer = itemView.findViewById<View>(R.id.package_header_image_container)
    private val headerImage = itemView.findViewById<FLMediaView>(R.id.package_header_image)
    private val headerImageAttribution = itemView.findViewById<TextView>(R.id.package_header_image_attribution)
    private val headerTitle = itemView.findViewById<TextView>(R.id.package_header_title)
    private val authorContainer = itemView.findViewById<View>(R.id.package_header_author_container)
    private val avatarImage = itemView.findViewById<FLMediaView>(R.id.package_header_avatar)
    private val authorName = itemView.findViewById<TextView>(R.id.package_header_author)
    private val timestampView = itemView.findViewById<TextView>(R.id.package_header_timestamp)
    private val authorFollowButton = itemView.findViewById<FollowButton>(R.id.package_header_author_follow_button)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_header_subtitle)
    /**
     * Assigned only in bind(). The author click listener reads it, so a click before the first
     * bind would throw.
     */
    private lateinit var packageHeader: FeedHeaderItem

    private val cornerBracketTopLeft: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    init {
        // Set once in init rather than on each bind. It reads packageHeader when clicked, so it
        // always follows the latest bind.
        authorContainer.setOnClickListener {
            // Clicks do nothing when the header has no section link.
            packageHeader.sectionLink?.let { actionHandler.openSubsection(it, "package_author") }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Only FeedHeaderItem is accepted; any other PackageItem throws ClassCastException here.
        packageHeader = packageItem as FeedHeaderItem
        val ctx = itemView.context
        val image = packageHeader.coverImage
        // Without a cover image, the attribution is hidden as well, since it describes that image.
        if (image == null) {
            headerImageContainer.visibility = View.GONE
            headerImageAttribution.visibility = View.GONE
        } else {
            headerImageContainer.visibility = View.VISIBLE
            // The image loads into headerImage; hiding the container hides the image along with
            // it.
            ImageLoader.newRequestBuilder(ctx)
                .fromValidImage(image)
                .into(headerImage)
            headerImageAttribution.visibility = View.VISIBLE

            // The cover URL is formatted into the attribution string. A null URL stays null, which
            // hides the line and gives the container the margin_xl bottom margin below.
            val imageAttribution = packageHeader.coverImageUrl?.let {
                ctx.getString(R.string.package_media_attribution, it)
            }
            headerImageAttribution.setTextOrHide(imageAttribution)

            // This must run after setTextOrHide, because the margin depends on the attribution's
            // resulting visibility. With attribution the margin is 0, otherwise margin_xl.
            headerImageContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                val hasAttribution = headerImageAttribution.visibility == View.VISIBLE
                bottomMargin =
                    if (hasAttribution) 0 else ctx.resources.getDimensionPixelSize(R.dimen.margin_xl)
            }
        }
        // The title is set without being hidden, so a null title just clears the text.
        headerTitle.text = packageHeader.coverTitle

        // The background image fills the avatar view and gets a border and placeholder.
        val imageBG = packageHeader.backgroundImage
        if (imageBG == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(ctx)
                .withDefaultBorder()
                .placeholderRes(R.drawable.empty_fl_media_background)
                .fromValidImage(imageBG)
                .into(avatarImage)
        }

        // The cast assumes the cover item wraps a FeedItem; any other value throws
        // ClassCastException.
        val author = packageHeader.coverItem.value as FeedItem
        // 0 clears the end drawable, so a recycled holder does not keep a previous author's
        // verified icon.
        val verifiedIcon = if (author.verifiedType != null) R.drawable.verified else 0
        authorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        // Author section links are drawn in the theme's text_strong color with the medium
        // typeface.
        val defaultTextColor = ctx.getThemeData(R.attr.text_strong)
        val authorLineSpannable =
            author.buildAuthorSectionLinks(
                ctx,
                defaultTextColor,
                FlipboardManager.instance.mediumTypeface
            )
        authorName.setTextOrHide(authorLineSpannable)

        // The timestamp is always hidden in this header.
        timestampView.visibility = View.GONE
        // Null when the author has no section link or the user cannot resolve it, which hides the
        // follow button.
        val authorTopic = author.authorSectionLink?.let {
            FlipboardManager.instance.currentUser.getSectionByLink(it)
        }
        // The button shows only when the flag is exactly true, the author's section resolves, and
        // the user does not already follow it. Null counts as false.
        if (packageHeader.showAuthorFollowButton() == true && authorTopic != null && !authorTopic.isFollowed) {
            authorFollowButton.visibility = View.VISIBLE
            // The follow button gets its origin, the section to follow, and the current feed's
            // remote id.
            authorFollowButton.from = "package_author"
            authorFollowButton.section = authorTopic
            authorFollowButton.feedId = section.remoteId
        } else {
            authorFollowButton.visibility = View.GONE
        }

        // Links inside the subtitle open a subsection through the action handler.
        val coverSubtitle = packageHeader.coverSubtitle?.let {
            // A null subtitle stays null and hides the subtitle view.
            it.linkifyText(
                null,
                getColor(ctx, R.color.link_default_selector)
            ) {
                actionHandler.openSubsection(it)
            }
        }
        subtitleView.setTextOrHide(coverSubtitle)

        // Brackets stay visible unless shouldHideBrackets is exactly true. Null shows them.
        val shouldHideBrackets = packageHeader.shouldHideBrackets() != true
        cornerBracketTopLeft.isVisible = shouldHideBrackets
        cornerBracketBottomRight.isVisible = shouldHideBrackets
    }
}
