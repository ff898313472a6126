/*
 * Adapts a StatusItemComposeView, built with setNGL(true) unless one is passed in, to the
 * ItemViewHolder contract, binding the package item's content data with no sidebar section.
 */
package flipboard.gui.section.item

import android.content.Context

import flipboard.model.FeedItem
import flipboard.service.Section

import app.feed.holders.ContentPackageItem
import app.feed.holders.ItemViewHolder
import app.feed.holders.PackageItem

class CarouselItemBinder(
    context: Context,
    private val itemView: StatusItemComposeView = StatusItemComposeView(context).apply { setNGL(true) },
): ItemViewHolder(itemView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any PackageItem that is not a ContentPackageItem.
        itemView.bind(null, section, (packageItem as ContentPackageItem<*>).contentItem().data)
    }
}
