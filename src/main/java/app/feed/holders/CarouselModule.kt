/*
 * bind resolves the linked section once through the current user and keeps it both on the tile and
 * in the click handler. A tap therefore opens the section from the latest bind.
 */
package app.feed.holders

import app.R
import app.util.setTextOrHide
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.SectionTileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kj.ImageLoader

/**
 * Binds one item of a discovery module (a link to a section) into a section tile: the section's
 * image, title, description and follower count. A tap on the tile opens the linked section,
 * reported as coming from [navFrom].
 */
class CarouselModule(
    private val tile: SectionTileView,
    private val parentSection: Section?,
    private val navFrom: String
) {
    fun bind(item: FeedItem) {
        tile.tileItem = item
        val link = item.section
        val remoteId = link?.remoteid
        // Without a link or a remote id no section is resolved; the tile's suggested section
        // becomes null and tapping does nothing.
        val linkedSection = if (link != null && remoteId != null) {
            FlipboardManager.instance.currentUser.getOrCreateSection(
                remoteId, link.feedType, link.title, link.service, link.imageURL, link._private)
        } else null
        tile.suggestedSection = linkedSection

        tile.titleView.setTextOrHide(item.title ?: link?.title)
        tile.primarySubTitleView.setTextOrHide(link?.description)
        // Zero or missing followers hide the count line. For example, 1500 followers is
        // abbreviated into the followers string, while 0 passes null.
        val followers = link?.followers ?: 0
        tile.secondarySubTitleView.setTextOrHide(
            if (followers > 0) tile.context.getString(R.string.followers, FeedItemUtils.abbreviateNumber(followers.toLong())) else null)

        // The link's tile image takes priority over the item's own available image.
        ImageLoader.newRequestBuilder(tile.context)
            .fromImage(link?.tileImage ?: item.availableImage)
            .into(tile.imageView)

        tile.setOnClickListener {
            linkedSection?.let { SectionLauncher.forSection(it).launch(tile.context, navFrom) }
        }
    }
}
