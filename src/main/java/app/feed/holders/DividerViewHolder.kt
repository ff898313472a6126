/*
 * Inflates the divider layout as a feed row; bind draws nothing, since a divider has no per-item
 * data to show.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.service.Section
import app.R.layout as LayoutRes

internal class DividerViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.item_divider, parent, false)) {

    override fun bind(packageItem: PackageItem, section: Section) {
    }
}
