/*
 * Lists the magazines an item was flipped into, rebuilt from scratch on every bind. It shows a
 * heading, then one tappable row per magazine that has a remote id.
 */
package holders

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.activity
import flipboard.gui.board.openSectionMagazine
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * The magazines the item was shared into: a heading and one row per magazine, a tap on which
 * opens that magazine.
 */
class RelatedMagazinesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The item view must be a ViewGroup; any other view makes construction throw
     * ClassCastException.
     */
    private val container = itemView as ViewGroup

    fun bind(relatedMagazines: List<Magazine>, section: Section, feedItem: FeedItem) {
        // RecyclerView reuses holders, so rows from the previous bind are cleared first. Without
        // this, they would pile up.
        container.removeAllViews()
        // Only a LinearLayout gets stacked vertically here; any other ViewGroup keeps its own
        // layout.
        if (container is LinearLayout) {
            container.orientation = LinearLayout.VERTICAL
        }
        container.addView(TextView(itemView.context).apply { setText(R.string.flipped_into_format) })
        for (magazine in relatedMagazines) {
            // A magazine without a remote id cannot be opened as a section, so it gets no row.
            val remoteId = magazine.remoteid ?: continue
            container.addView(TextView(itemView.context).apply {
                text = magazine.title
                setOnClickListener {
                    // The activity is looked up at tap time, and the section is built from the
                    // magazine's own fields.
                    openSectionMagazine(itemView.activity, Section(remoteId, magazine.feedType, magazine.title, magazine.service, null, false))
                }
            })
        }
    }
}
