/*
 * Turns TV content groups into a flat list of typed rows and binds them to view holders in a
 * RecyclerView. Rows enter the private list only through setContents, which clears it, walks the
 * groups in order, appends header, carousel and grid rows, and then redraws the whole view. Each
 * row's ItemType ordinal is used as the RecyclerView view type, so getItemViewType and
 * onCreateViewHolder depend on the same enum order. Every view holder receives the shared listener
 * to report user actions.
 */
package app.feed.section

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import app.R.string as StringRes

class TvContentAdapter(private val context: Context, private val eventHandler: TvHomeView.TvHomeListener) : RecyclerView.Adapter<HomeViewHolder>() {

    /**
     * The ordinals of these values are the adapter's view type ids, and onCreateViewHolder turns
     * them back into values with values().
     */
    companion object ItemTypes {
        enum class ItemType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW
        }
    }

    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) = holder.bind(items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Reverses getItemViewType: ordinal 0 is GROUP_HEADER, 1 is ITEM_CAROUSEL_LARGE, and so on
        // in declaration order.
        val itemType = ItemType.values()[viewType]
        return when (itemType) {
            ItemType.GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            // Both carousel sizes share one holder class, which receives the item type to tell
            // them apart.
            ItemType.ITEM_CAROUSEL_LARGE, ItemType.ITEM_CAROUSEL_SMALL
            -> CarouselViewHolder(parent, eventHandler, itemType)
            ItemType.SECTION_GRID_ROW -> SectionGridViewHolder(parent, eventHandler)
            ItemType.PUBLISHER_GRID_ROW -> PublisherGridViewHolder(parent, eventHandler)
            ItemType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    private val items: MutableList<HomeItem> = mutableListOf()

    /**
     * Rebuilds every row from scratch. A group with a remoteId becomes a header plus a video
     * carousel taken from the matching feed section. A group with only a subhead becomes a header
     * plus grid rows built from configSections. A group adds nothing if it has neither, if no
     * section matches, or if it yields no videos or no config sections.
     */
    fun setContents(contents: List<FlipboardTvContentGroup>,
                    feedSections: List<Section>, configSections: List<ConfigSection>?) {
        items.clear()
        // Holds the source URLs of videos already placed and is shared across all groups, so a
        // video shown in an earlier carousel is left out of later ones.
        val videoList = mutableSetOf<String>()
        for ((index, item) in contents.withIndex()) {
            if (item.remoteId != null) {
                // The first section whose remote id matches is used; if none matches, the group is
                // skipped.
                val section = feedSections.find { section ->
                    section.matchesRemoteId(item.remoteId!!)
                }
                if (section != null) {
                    // Filtering runs before take, so a group still fills up to the configured
                    // maximum after duplicates and youtube.com items are dropped. For example,
                    // with a maximum of 10 and 3 duplicates among 15 videos, 12 pass and 10 are
                    // kept. Items whose conversion returns null are also dropped.
                    val sectionVideos = section.items
                            .asSequence()
                            .filter { item ->
                                item.isVideo && !videoList.contains(item.sourceURL) && item.sourceDomain != "youtube.com"
                            }
                            .mapNotNull { feedItem ->
                                feedItem.toVideoItem(false)
                            }
                            .take(FlipboardSettings.config.flipboardTVMaxItemsToShow)
                            .toList()

                    if (sectionVideos.isNotEmpty()) {
                        // Marks these videos as used by their source URL, the key the filter
                        // above checks.
                        videoList.addAll(sectionVideos.map {
                            it.sourceUrl
                        })
                        // Without a display title, the placeholder string is used both for the
                        // header text and in the link.
                        val title = section.displayTitle ?: context.getString(StringRes.placeholder_title)
                        val link = ValidSectionLink(section.remoteId, null, null, title,
                                null, null, null, null, null, null, false, null, null)
                        items.add(GroupHeaderItem(title, link))
                        // Only the group at position 0 of contents gets the large carousel; if
                        // that group yields no videos, every carousel is small.
                        val itemType = if (index == 0)
                            ItemType.ITEM_CAROUSEL_LARGE else
                            ItemType.ITEM_CAROUSEL_SMALL
                        items.add(CarouselItem(sectionVideos, section.remoteId, itemType))
                    }
                }
            } else if (item.subhead != null && configSections != null) {
                // Collects, in configSections order, every config section that belongs to this
                // group's subhead.
                val subheadItems = mutableListOf<ConfigSection>()
                for (configSection in configSections) {
                    if (configSection.isInSubheadGroup(item.subhead)) {
                        subheadItems.add(configSection)
                    }
                }
                if (subheadItems.isNotEmpty()) {
                    // Only these two subhead values produce rows; any other subhead adds nothing,
                    // even when sections match it.
                    when (item.subhead) {
                        "" -> {
                            val header = context.getString(StringRes.tv_group_categories)
                            items.add(GroupHeaderItem(header))
                            // Categories go three per row, so seven sections give rows of 3, 3 and
                            // 1.
                            subheadItems.chunked(3) { rowSections ->
                                val validLinks = rowSections.map { configSection ->
                                    val imageURL = configSection.brick?.imageURL
                                    // A section without a brick or without a brick image still
                                    // gets a link, just with no image.
                                    val image = if (configSection.brick == null || imageURL == null) {
                                        null
                                    } else {
                                        ValidImage.createValidImage(null, null,
                                                imageURL, null, null, 0, 0, null,
                                                false, null, false, false, null, false)
                                    }
                                    ValidSectionLink(configSection.remoteid.toString(),
                                            null, null, configSection.title,
                                            null, image, null, null, null, null, false, null, null)
                                }

                                items.add(SectionGridRowItem(validLinks))
                            }
                        }
                        "Publishers" -> {
                            val header = context.getString(StringRes.tv_group_publishers)
                            items.add(GroupHeaderItem(header))
                            // Publishers go four per row, so ten give rows of 4, 4 and 2.
                            subheadItems.chunked(4) { rowPublishers ->
                                val validLinks = mutableListOf<ValidSectionLink>()
                                for (publisherSection in rowPublishers) {
                                    // A publisher whose remoteid is not a non-blank String is
                                    // dropped, so a row can hold fewer than four links or none at
                                    // all, and it is still added.
                                    val remoteId = publisherSection.remoteid as? String
                                    val link = if (remoteId == null || remoteId.isBlank()) {
                                        null
                                    } else {
                                        ValidSectionLink(remoteId,
                                                null, null, publisherSection.title ?: context.getString(StringRes.placeholder_title),
                                                null, ValidImage.createValidImage(null, null,
                                                publisherSection.imageURL, null, null, 0, 0, null,
                                                false, null, false, false, null, false), null, null, null, null, false, null, null)
                                    }
                                    link?.let {
                                        validLinks.add(link)
                                    }
                                }
                                items.add(PublisherGridItem(validLinks))
                            }
                        }
                    }
                }
            }
        }

        // Each call replaces every row, so the whole list is redrawn.
        notifyDataSetChanged()
    }
}
