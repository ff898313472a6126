/*
 * Defines the Room row for one viewed item and builds it from a FeedItem, keeping only three
 * supported content types.
 */
package analytics

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import app.feed.item.ContentItem
import app.model.ContentItem2
import app.feed.item.SectionFeedItem
import app.feed.item.PostItem as TitledItem

@Entity(tableName = "view_history")
data class ViewHistoryEntity(
        @PrimaryKey
        val id: String,
        @ColumnInfo(name = "time_viewed", index = true)
        val timeViewedSeconds: Long,
        @ColumnInfo(name = "valid_item")
        val validItem: ContentItem<FeedItem>,
        @ColumnInfo(index = true)
        val title: String?,
        @ColumnInfo(name = "publisher_name")
        val publisherName: String?,
        @ColumnInfo(name = "domain_name")
        val domainName: String?,
        @ColumnInfo(name = "item_type")
        val type: String
) {
    companion object {
        /**
         * Items match only by reference, so an equal entity loaded separately counts as a
         * different item; contents are compared with data-class equality.
         */
        val diffCallback = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {

            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                return oldItem === newItem
            }

            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                return oldItem == newItem
            }
        }

        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            // Returns null when the item has no valid form or is not a TitledItem, SectionFeedItem
            // or ContentItem2.
            val validItem = feedItem.toValidItem(false) ?: return null
            if (validItem !is TitledItem && validItem !is SectionFeedItem<*> && validItem !is ContentItem2) {
                return null
            }
            // time_viewed is stored in whole seconds, so 12,345 ms becomes 12. publisherName takes
            // getItemUrl's result, and domainName takes the raw source URL.
            return ViewHistoryEntity(
                    id = validItem.id,
                    timeViewedSeconds = System.currentTimeMillis() / 1000,
                    validItem = validItem,
                    title = ViewHistoryHelper.getItemTitle(validItem),
                    publisherName = ViewHistoryHelper.getItemUrl(validItem),
                    domainName = validItem.sourceURL,
                    type = validItem.type
            )
        }
    }
}
