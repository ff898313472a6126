/*
 * Binds a row item to three section tiles, each an FLMediaView image plus a title. Tile listeners
 * are set once in init and look up sectionLinks when tapped, so a recycled holder reports the
 * links of its latest bound item. A tap before bind throws, because sectionLinks is lateinit.
 */
package app.feed.section

import app.feed.section.TvHomeView.TvHomeListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import kj.ImageLoader
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView

/**
 * ViewHolder for a row of up to three section tiles.
 */
class SectionGridViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_grid_row, parent, false)) {
    private lateinit var sectionLinks: List<ValidSectionLink>

    private val tiles = listOf<View>(itemView.findViewById(R.id.section_grid_tile1),
            itemView.findViewById(R.id.section_grid_tile2),
            itemView.findViewById(R.id.section_grid_tile3))
    /**
     * The three view lists are filled in the same tile order, so one index addresses a tile, its
     * image and its title.
     */
    private val tileImageViews = listOf<FLMediaView>(itemView.findViewById(R.id.section_tile1_mediaview),
            itemView.findViewById(R.id.section_tile2_mediaview),
            itemView.findViewById(R.id.section_tile3_mediaview))
    private val tileTitleViews = listOf<TextView>(itemView.findViewById(R.id.section_tile1_title),
            itemView.findViewById(R.id.section_tile2_title),
            itemView.findViewById(R.id.section_tile3_title))

    init {
        tiles.forEachIndexed { index, viewHolder ->
            viewHolder.setOnClickListener { onTileClick(index, eventHandler, it) }
        }
    }

    private fun onTileClick(index: Int, eventHandler: TvHomeListener, view: View) {
        val sectionLink = sectionLinks.getOrNull(index)
        sectionLink?.let { eventHandler.onSectionLinkClick(it) }
    }

    override fun bind(homeItem: HomeItem) {
        // The cast throws ClassCastException if any other kind of HomeItem is passed.
        sectionLinks = (homeItem as SectionGridRowItem).sectionLinks

        // With one link, tile 0 is filled and tiles 1 and 2 become GONE, so unlike INVISIBLE they
        // take no room in the row. Links past the third are not shown.
        for (i in 0.until(TILE_SPAN)) {
            val sectionLink = sectionLinks.getOrNull(i)
            if (sectionLink != null) {
                tiles[i].visibility = View.VISIBLE
                val imageUrl = sectionLink.image
                ImageLoader.newRequestBuilder(itemView.context)
                        .load(imageUrl)
                        .intoMediaView(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // This tile doesn't have a valid section - hide it
                tiles[i].visibility = View.GONE
            }
        }
    }

    companion object {
        const val TILE_SPAN = 3
    }
}
