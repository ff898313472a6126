/*
 * Stores a content item as the JSON of its FeedItem and rebuilds the item on read.
 */
package analytics

import androidx.room.TypeConverter
import app.feed.item.ContentItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import json.JsonMapper

/**
 * Room converter for the item column of the view history: the item is stored as the JSON of its
 * FeedItem and turned back into a valid item when read.
 */
class ValidItemSerializer {
    @TypeConverter
    fun serialize(validItem: ContentItem<FeedItem>): String = JsonMapper.toJson(validItem.value)

    /**
     * Both !! make a row that won't parse or isn't a valid item throw instead of yielding null.
     */
    @TypeConverter
    fun deserialize(itemData: String): ContentItem<FeedItem> =
        JsonMapper.fromJson(itemData, FeedItem::class.java)!!.toValidItem(false)!!
}
