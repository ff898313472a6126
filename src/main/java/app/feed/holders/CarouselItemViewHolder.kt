/*
 * Binds one carousel tile to a feed item, either a section-style content item through
 * bindItemAction or a remote feed item through bindRemoteItem, and both funnel into bindItem.
 * bindItem fills the image, type label, title, byline, avatar and metric, and switches between the
 * follow button and the view button. The holder keeps the bound FeedItem and its kind so that
 * commentaryObserver can refresh the follower metric later. That observer is added on bind and on
 * window attach, and removed on rebind and on detach, so a recycled tile only listens to the item
 * it currently shows.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.R
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.prefixWithHashmark
import app.util.StringFormatter
import app.util.setTextOrHide
import com.flipboard.data.models.ValidImage
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.item.ContentItem
import app.feed.item.SectionFeedItem
import java.util.Locale

/** ViewHolder for a single carousel item tile. */
class CarouselItemViewHolder(
        itemView: View,
        private var section: Section,
        private val isFlipMode: Boolean) : RecyclerView.ViewHolder(itemView) {

    private val mediaView = itemView.findViewById<FLMediaView>(R.id.franchise_carousel_item_tile_image)
    private val typeIndicator = itemView.findViewById<ImageView>(R.id.franchise_carousel_item_type_indicator_image)
    private val typeLabel = itemView.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val titleView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_title)
    private val authorAvatar = itemView.findViewById<FLMediaView>(R.id.franchise_carousel_item_author_avatar)
    private val authorByline = itemView.findViewById<TextView>(R.id.franchise_carousel_item_author_byline)
    private val metricText = itemView.findViewById<TextView>(R.id.franchise_carousel_item_metric_text)
    private val followButton = itemView.findViewById<FollowButton>(R.id.franchise_carousel_item_follow_button)
    private val viewButton = itemView.findViewById<TextView>(R.id.franchise_carousel_item_view_button)

    /**
     * Item currently shown; the attach listener and bindItem use it to move commentaryObserver
     * between items.
     */
    private var feedItem: FeedItem? = null
    /**
     * Kind of the current item; updateFollowerMetric reads it, so it must be set before that
     * method runs.
     */
    private var itemKind: String? = null

    /**
     * Refreshes the follower metric whenever the bound item's commentary changes.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateFollowerMetric(item)
        }
    }

    init {
        // Registering only while attached means a detached tile receives no commentary updates,
        // and reattaching resumes them for the same item.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem?.removeObserver(commentaryObserver)
            }
        })
    }

    private fun bindItem(
            item: FeedItem,
            section: Section,
            title: String,
            destinationSection: Section?,
            kind: String?,
            onViewButtonClick: (() -> Unit)? = null,
            metric: String?,
            imageSpec: Image? = null,
            imageList: ValidImage? = null,
            selected: Boolean,
            navFrom: String?,
            onImageClick: () -> Unit
    ) {
        // Unhook the previously bound item first, or a recycled holder would keep reacting to the
        // old item's commentary.
        feedItem?.removeObserver(commentaryObserver)
        feedItem = item
        item.addObserver(commentaryObserver)
        itemKind = kind
        applyLayoutSize(selected)

        mediaView.setOnClickListener { onImageClick() }

        // Clearing the listener when no callback is given keeps a recycled tile from firing a
        // previous item's action.
        if (onViewButtonClick != null) {
            viewButton.setOnClickListener { onViewButtonClick() }
        } else {
            viewButton.setOnClickListener(null)
        }

        // Sets the metric passed in by the caller; updateFollowerMetric below may replace it with
        // a follower count.
        metricText.setTextOrHide(metric)

        // A ValidImage takes priority over an Image spec; when both are null the media view keeps
        // whatever it last loaded.
        if (imageList != null) {
            ImageLoader.newRequestBuilder(itemView.context)
                    .load(imageList)
                    .into(mediaView)
        } else if (imageSpec != null) {
            ImageLoader.newRequestBuilder(itemView.context)
                    .load(imageSpec)
                    .into(mediaView)
        }

        // With a null kind, the type label and indicator are left as they were from the previous
        // bind.
        if (kind != null) {
            val label = when (kind) {
                "magazine" -> itemView.context.getText(R.string.section_type_magazine)
                "topic" -> itemView.context.getText(R.string.section_type_topic)
                "bundle" -> itemView.context.getText(R.string.section_type_bundle)
                "profile" -> itemView.context.getText(R.string.section_type_profile)
                else -> null
            }
            // Kinds other than the four listed map to null, which hides the label.
            typeLabel.setTextOrHide(label)
            // Only bundles and magazines show the type indicator icon.
            typeIndicator.visibility = if (kind == "bundle" || kind == "magazine") View.VISIBLE else View.GONE
        }

        val resolvedTitle = if (kind == "topic") title.prefixWithHashmark() else title
        titleView.setTextOrHide(resolvedTitle)

        updateFollowerMetric(item)

        val avatarImage = item.authorImage
        if (avatarImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(itemView.context)
                    .circular()
                    .load(avatarImage)
                    .into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }

        val description = item.description
        val authorName = item.authorDisplayName?.let {
            StringFormatter.format(itemView.context.getString(R.string.by_author), it)
        }

        // Profiles show their description in the byline slot, while every other kind shows the "by
        // author" text built from the author's display name.
        val bylineToShow = if (kind == "profile") description else authorName
        authorByline.setTextOrHide(bylineToShow)

        // Bundles get the view button and never the follow button; other kinds show the follow
        // button only when there is a destination section to follow.
        if (kind != "bundle") {
            viewButton.visibility = View.GONE
            if (destinationSection != null) {
                followButton.visibility = View.VISIBLE
                navFrom?.let { followButton.from = it }
                // The feed id comes from the holder's own section, not from the destination
                // section being followed.
                followButton.feedId = section.remoteId
                followButton.setSection(destinationSection)
                followButton.setFollowingButtonCentered(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    /**
     * A selected tile is widened with a 1:1 image ratio, and an unselected tile gets the standard
     * width with 4:5. In flip mode an unselected tile is left at its current size.
     */
    private fun applyLayoutSize(selected: Boolean) {
        val params = itemView.layoutParams
        if (selected) {
            params.width = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_item_width_selected)
            (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else if (!isFlipMode) {
            params.width = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_item_width)
            (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }

    /**
     * Exits early for null kinds, for bundles and when no profile metrics exist, which leaves the
     * metric set in bindItem in place. Otherwise it shows the first "follower" metric, or hides
     * the text when there is none.
     */
    private fun updateFollowerMetric(item: FeedItem) {
        val profileMetrics = item.commentary.profileMetrics
        val kind = itemKind
        if (kind == null || kind == "bundle" || profileMetrics == null) {
            return
        }
        val followerMetric = profileMetrics.firstOrNull {
            it.type == "follower"
        }
        metricText.setTextOrHide(followerMetric?.let {
            FeedItemUtils.formatMetricLabel(itemView.context, it)
        })
    }

    /**
     * Only SectionFeedItem instances are bound; any other ContentItem leaves the tile unchanged.
     */
    fun bindItemAction(item: ContentItem<FeedItem>, actionHandler: SectionActions, selected: Boolean, navFrom: String) {
        if (item is SectionFeedItem<*>) {
            // The local section is the destination to follow, separate from this.section, which
            // bindItem receives as the feed context.
            val section = FlipboardManager.instance.currentUser.getOrCreateSection(
                    item.linkedSection.remoteId,
                    item.type,
                    item.title,
                    item.service,
                    item.image?.originalURL,
                    false)
            // The item count is only shown when the item being bound is a bundle
            val actualSection = if (item.type == "bundle") {
                item.item.section
            } else null
            // A metric is produced only for bundles, from the count of the item's child items; a
            // null list counts as 0.
            val metric = actualSection?.let {
                StringFormatter.format("",
                        item.item.items?.size ?: 0,
                        itemView.context.getString(R.string.articles).lowercase(Locale.getDefault())
                )
            }
            bindItem(
                    item.item,
                    this.section,
                    item.title,
                    destinationSection = section,
                    kind = item.type,
                    onViewButtonClick = { actionHandler.openSubsection(item.linkedSection) },
                    metric = metric,
                    imageSpec = null,
                    imageList = item.image,
                    selected = selected,
                    navFrom = navFrom,
                    onImageClick = { actionHandler.openArticle(item, itemView, navFrom) }
            )
        }
    }

    /**
     * Binds nothing unless the item has a section with a remote id, since the destination section
     * is built from that id.
     */
    fun bindRemoteItem(item: FeedItem, kind: String?, selected: Boolean) {
        val remoteSection = item.section
        val remoteSectionId = remoteSection?.remoteid
        val destinationSection = if (remoteSection != null && remoteSectionId != null) {
            FlipboardManager.instance.currentUser.getOrCreateSection(
                    remoteSectionId,
                    item.feedType,
                    item.title,
                    item.service,
                    item.imageUrl,
                    false)
        } else null
        if (destinationSection != null) {
            // No view-button callback is passed, so the listener is cleared, and tapping the image
            // opens the destination section with "pagebox" as its source.
            bindItem(
                    item,
                    section,
                    item.title ?: "",
                    destinationSection,
                    kind,
                    metric = null,
                    imageSpec = remoteSection?.image?.let { Image(originalURL = it) },
                    selected = selected,
                    navFrom = "pagebox",
                    onImageClick = {
                        SectionLauncher.forSection(destinationSection).launch(itemView.context, "pagebox")
                    }
            )
        }
    }

    companion object {
        /** The callers' name for this factory. */
        val factory get() = this

        /**
         * Flip mode inflates the smaller layout, and the flag is kept so applyLayoutSize leaves
         * unselected flip tiles unsized. Inflating without attaching lets the RecyclerView add the
         * view itself.
         */
        fun create(section: Section, parent: ViewGroup, isFlipMode: Boolean = false): CarouselItemViewHolder {
            val context = parent.context
            val layoutRes = if (isFlipMode) R.layout.pagebox_carousel_small else R.layout.pagebox_carousel
            val itemView = LayoutInflater.from(context).inflate(layoutRes, parent, false)
            return CarouselItemViewHolder(itemView, section, isFlipMode)
        }
    }
}
