/*
 * Holds one carousel row's videos, its section id and the card view type.
 */
package app.feed.section

import app.feed.item.VideoItem as VideoContentItem
import app.feed.section.TvContentAdapter.ItemTypes.ItemType
import flipboard.model.FeedItem

class CarouselItem(val items: List<VideoContentItem<FeedItem>>, val sectionId: String, viewType: ItemType) : HomeItem(viewType)
