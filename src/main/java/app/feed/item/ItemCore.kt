/*
 * Fields each content item shares, passed into the ContentItem constructor: id, feed position, the
 * legacy item of type T, caption, size, source domain and paywall flag.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

class ItemCore<T>(
    val id: String,
    val positionInFeed: Int?,
    val legacyItem: T,
    val captionItem: HeaderListItem<T>?,
    val isInGroup: Boolean,
    val service: String?,
    val dateCreated: Long?,
    val contentQuality: String,
    val displaySize: ContentItem.ItemSize?,
    // Domain of the source of this ContentItem
    val sourceDomain: String?,
    val moreStoriesSectionLink: ValidSectionLink?,
    val hasPaywall: Boolean,
)
