/*
 * Wraps one notification list row as a view type plus, for item rows, its feed item; the factories
 * build item, load-more and network-error rows.
 */
package notifications

import flipboard.model.FeedItem

class NotificationItemModel(val type: ViewType, val notificationItem: FeedItem? = null) {
    enum class ViewType {
        ITEM,
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        TYPE_COUNT
    }

    companion object {
        fun createItem(feedItem: FeedItem) = NotificationItemModel(ViewType.ITEM, feedItem)

        fun createLoadMore() = NotificationItemModel(ViewType.LOAD_MORE)

        fun createNetworkError() = NotificationItemModel(ViewType.NETWORK_ERROR)
    }
}
