/*
 * Adapts a cover view that is already built to the item-holder interface. It reports no feed item,
 * is never sticky, ignores binding, and returns false from setPosition.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/** Item view holder that exposes an already built section cover view. */
class SectionCoverItem(private val sectionCover: ViewGroup): SectionItemView {
    override fun getView(): View = sectionCover

    override fun getItem(): FeedItem? = null

    override fun isSticky(): Boolean = false
    override fun setPosition(offset: Int): Boolean = false
    override fun bind(metricSection: Section?, section: Section, item: FeedItem) {}
}
