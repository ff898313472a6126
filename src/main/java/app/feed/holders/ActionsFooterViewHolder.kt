/*
 * Inflates the end-of-feed actions footer and, on each bind, picks one of three layouts. The
 * dynamic today section shows title, description and the small share button. An edition package
 * shows only the description and the small share button. Anything else shows just the large share
 * button. Click handling is wired once in init and forwards to the shared SectionActions handler
 * whichever item is bound.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionActions
import flipboard.gui.IconButton
import flipboard.service.Section
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class ActionsFooterViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.actions_footer, parent, false)) {
    private val footerTitle = itemView.findViewById<TextView>(IdRes.actions_footer_title)
    private val footerDescription = itemView.findViewById<TextView>(IdRes.actions_footer_description)
    private val largeShareButton = itemView.findViewById<IconButton>(IdRes.actions_large_share_button)
    private val smallShareButton = itemView.findViewById<IconButton>(IdRes.actions_small_share_button)

    /**
     * Each branch sets visibility on every footer view, so a recycled footer does not keep what a
     * previous bind hid or showed.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        with(itemView.context) {
            when {
                // Checked first, so a today section takes this branch even when the item is an
                // edition FeedActionsItem.
                section.isDynamicToday -> {
                    footerTitle.text = getString(StringRes.today_footer_title)
                    footerDescription.text = getString(StringRes.today_footer_description)
                    footerTitle.visibility = View.VISIBLE
                    footerDescription.visibility = View.VISIBLE
                    largeShareButton.visibility = View.GONE
                    smallShareButton.visibility = View.VISIBLE
                }
                // The type check smart-casts packageItem so isEdition can be read; any other
                // PackageItem type falls through to the else branch.
                packageItem is FeedActionsItem && packageItem.isEdition -> {
                    footerTitle.visibility = View.GONE
                    footerDescription.text = getString(StringRes.edition_footer_description)
                    footerDescription.visibility = View.VISIBLE
                    largeShareButton.visibility = View.GONE
                    smallShareButton.visibility = View.VISIBLE
                }
                else -> {
                    // Texts are only hidden here, not reset, so strings from an earlier bind stay
                    // in the hidden views.
                    largeShareButton.visibility = View.VISIBLE
                    smallShareButton.visibility = View.GONE
                    footerTitle.visibility = View.GONE
                    footerDescription.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Listeners are set once at construction and read nothing from the bound item, so bind never
     * has to replace them; both buttons send the same call with the same tag.
     */
    init {
        smallShareButton.setOnClickListener {
            actionHandler.markRead("layout_end_of_feed")
        }
        largeShareButton.setOnClickListener {
            actionHandler.markRead("layout_end_of_feed")
        }
    }
}
