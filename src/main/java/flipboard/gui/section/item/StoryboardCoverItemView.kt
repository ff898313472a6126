/*
 * Inflates the storyboard cover layout, finds its child views once during construction and fills
 * them from a FeedItem in bind. The feed-actions view model comes from the hosting activity
 * through a Lazy, and its value is first read only when the overflow button is tapped. Taps on the
 * publisher or curator text open the item's section link when one exists, and the overflow button
 * opens the item actions for the parent section. bind must succeed once before getItem is called.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.feed.AuthorSectionLinks
import kj.ImageLoader
import app.feed.getActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipUiConfig
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.service.Section
import app.R
import app.util.setTextOrHide

/**
 * Cover card of a storyboard: cover image, title, publisher, curator link and an overflow button.
 */
class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), SectionItemView {

    /**
     * Set only by a bind call that has a non-null section and item; reading it earlier throws.
     */
    private lateinit var feedItem: FeedItem

    private val coverImage: FLMediaView
    private val titleText: TextView
    private val curatedByText: TextView
    private val publisherText: TextView
    private val overflowButton: View
    private val headerDetailContainer: View
    private val itemTypeText: TextView

    /**
     * The Lazy returned by viewModels() is kept instead of its value, so the activity-scoped view
     * model is looked up only when it is first used.
     */
    private val feedActionsLazy: Lazy<FeedActionsViewModel>
    private val feedActionsViewModel get() = feedActionsLazy.value

    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_cover_item, this)
        coverImage = findViewById(R.id.cover_item_image)
        titleText = findViewById(R.id.cover_item_title)
        curatedByText = findViewById(R.id.cover_curated_by_text)
        publisherText = findViewById(R.id.cover_publisher_name)
        overflowButton = findViewById(R.id.cover_item_overflow)
        headerDetailContainer = findViewById(R.id.cover_header_detail_container)
        // The type label is looked up inside the header detail container, not the root layout.
        itemTypeText = headerDetailContainer.findViewById(R.id.carousel_item_type)

        val activity = getActivity()
        feedActionsLazy = activity.viewModels()
    }

    override fun getView(): StoryboardCoverItemView = this

    override fun isSticky(): Boolean = false

    override fun setPosition(offset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun bind(topLevelSection: Section?, parentSection: Section?, feedItem: FeedItem?) {
        // Both arguments are required: without them the view keeps whatever an earlier bind set,
        // and parentSection is needed for overflow navigation.
        if (parentSection == null) return
        if (feedItem == null) return
        this.feedItem = feedItem

        val imageUrl = feedItem.section?.tileImage
        if (imageUrl != null) {
            coverImage.isVisible = true
            ImageLoader.newRequestBuilder(context)
                .load(imageUrl)
                .into(coverImage)
        } else {
            // The image is hidden here and shown again when a later item has a tile image.
            coverImage.isVisible = false
        }

        titleText.text = feedItem.title
        val sectionLink = AuthorSectionLinks.toSectionLink(feedItem)
        // A resource id of 0 sets no end drawable, so the badge from an earlier verified item is
        // removed.
        val badgeResId = if (feedItem.verifiedType != null) R.drawable.verified_badge else 0
        publisherText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badgeResId, 0)
        publisherText.setTextOrHide(feedItem.authorDisplayName)
        itemTypeText.setTextOrHide(context.getText(R.string.cover_item_type_label))
        // Both click listeners use the link computed during this bind; if it is null, a tap does
        // nothing.
        publisherText.setOnClickListener {
            sectionLink?.let { SectionLauncher.fromValidLink(it).launch(context, "sectionLink") }
        }
        curatedByText.setOnClickListener {
            sectionLink?.let { SectionLauncher.fromValidLink(it).launch(context, "sectionLink") }
        }
        // The listener captures this bind's feedItem and parentSection, and each new bind replaces
        // it.
        overflowButton.setOnClickListener {
            feedActionsViewModel.handleOpenItemAction(
                SectionNavigation(getActivity(), parentSection, "layout"),
                FlipUiConfig.ItemFlipUiConfig(
                    feedItem,
                    getView(),
                    showLike = true,
                    showFlip = true,
                    showShare = true
                )
            )
        }
    }
}
