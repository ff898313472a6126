/*
 * Binds the Today tab header: a greeting built from the context as the title, and the cover
 * package's description below it.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util.setTextOrHide
import flipboard.service.Section
import app.feed.FeedTextFormatter
import app.R.id as IdRes
import app.R.layout as LayoutRes

internal class TodayTabViewHolder(
    parent: ViewGroup
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(
        LayoutRes.todayTabHeader,
        parent, false
    )
) {
    private val titleView: TextView = itemView.findViewById(IdRes.todayTabTitle)
    private val descriptionView: TextView = itemView.findViewById(IdRes.todayTabDescription)
    private lateinit var sectionHeaderItem: FullPageCoverPackage

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any item that is not a FullPageCoverPackage. The
        // field is assigned before its only read, two lines below.
        sectionHeaderItem = packageItem as FullPageCoverPackage

        titleView.text = FeedTextFormatter.buildGreeting(itemView.context)

        descriptionView.setTextOrHide(sectionHeaderItem.description)
    }
}
