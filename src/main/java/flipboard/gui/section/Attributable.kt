/*
 * Lets section code bind attribution views and switch their colour scheme without knowing the
 * concrete view class.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** A view showing who posted an item (author, magazine, service), on light or dark pages. */
interface Attributable {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
