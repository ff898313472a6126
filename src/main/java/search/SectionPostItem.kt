/*
 * Search list row pairing a section with a feed post, type 9.
 */
package search

import flipboard.model.FeedItem
import flipboard.service.Section

import app.feed.item.PostItem

class SectionPostItem(
    val section: Section,
    val postItem: PostItem<FeedItem>
) : SearchListItem(9)
