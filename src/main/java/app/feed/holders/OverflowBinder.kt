/*
 * Binds an item's menus onto a row view that is reused across items. bind either clears the button
 * and long press for a null item or sets both for the new item. onMediaHidden later hides only the
 * button. Each bind captures the item's legacy FeedItem in the new listeners.
 */
package app.feed.holders

import android.view.View
import app.R
import app.feed.SectionActions
import app.feed.item.ContentItem
import flipboard.model.FeedItem

/**
 * Binds an item's overflow actions: the overflow button drawn over the item's media (when the
 * layout has one) and a long press on the item both open the item's menu.
 */
class OverflowBinder(private val itemView: View, private val actionHandler: SectionActions) {
    /**
     * This is looked up once per holder and is null when the layout has no overflow button, which
     * is why every use is a safe call.
     */
    private val overflowButton: View? = itemView.findViewById(R.id.article_item_overflow)

    fun bind(item: ContentItem<FeedItem>?) {
        // A null item must also clear the long-press listener, or a recycled row would open the
        // previous item's menu.
        if (item == null) {
            overflowButton?.visibility = View.GONE
            itemView.setOnLongClickListener(null)
            return
        }
        val feedItem = item.legacyItem
        // The button is made visible again because onMediaHidden or a null bind may have hidden it
        // on this reused view.
        overflowButton?.visibility = View.VISIBLE
        overflowButton?.setOnClickListener { button ->
            actionHandler.showOverflowMenu(feedItem, button, itemView, true, true, true)
        }
        itemView.setOnLongClickListener {
            actionHandler.showItemMenu(feedItem, itemView)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    /**
     * This only forwards to bind, so both names behave identically.
     */
    fun bindItem(item: ContentItem<FeedItem>?) = bind(item)

    /** The button sits over the media: with the media hidden it goes too; the long press stays. */
    fun onMediaHidden() {
        overflowButton?.visibility = View.GONE
    }
}
