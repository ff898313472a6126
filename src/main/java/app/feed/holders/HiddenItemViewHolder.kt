/*
 * The holder builds its TextView in code instead of inflating a layout. It attaches the click
 * listener once, when the holder is built. bind only sets a fixed string, so the row never reads
 * the hidden item or its section.
 */
package app.feed.holders

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionActions
import flipboard.service.Section

/**
 * The row of a [HiddenItem]: a short "muted" line in place of the hidden content; a tap opens the
 * muted-sources screen, where the user can unmute it.
 */
class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : ItemViewHolder(
    TextView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        /**
         * The same item_space dimension pads all four sides.
         */
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
    }
) {
    init {
        // This is set in init because the action does not depend on the bound item, so rebinding
        // never needs to replace it.
        itemView.setOnClickListener { actionHandler.openMutedSources() }
    }

    // The packageItem and section arguments are ignored; every hidden row shows the same text.
    override fun bind(packageItem: PackageItem, section: Section) {
        (itemView as TextView).setText(R.string.muted_items_title)
    }
}
