/*
 * Shows a home-feed item as four publisher tiles, each with an image and a title. Click listeners
 * are attached once per holder and read the link list only when tapped. After the holder is
 * rebound, taps therefore go to the new item's links. A tap before bind throws, because the list
 * is lateinit.
 */
package app.feed.section

import app.feed.section.TvHomeView.TvHomeListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import kj.ImageLoader
import com.flipboard.data.models.ValidSectionLink

class PublisherGridViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.publisher_grid, parent, false)) {
    private val tiles: List<View> = listOf(itemView.findViewById(R.id.publisher_grid_tile1),
            itemView.findViewById(R.id.publisher_grid_tile2),
            itemView.findViewById(R.id.publisher_grid_tile3),
            itemView.findViewById(R.id.publisher_grid_tile4))
    /**
     * Image and title views are looked up inside each tile, so index i in these lists matches
     * tiles[i].
     */
    private val tileImageViews: List<ImageView> = tiles.map { it.findViewById<ImageView>(R.id.publisher_grid_tile_image) }
    private val tileTitleViews: List<TextView> = tiles.map { it.findViewById<TextView>(R.id.publisher_grid_title) }

    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                onTileClick(index, eventHandler, it) }
        }
    }

    private fun onTileClick(index: Int, eventHandler: TvHomeListener, view: View) {
        // A tile past the end of the bound list gives null, and the tap is ignored.
        val sectionLink = sectionLinks.getOrNull(index)
        sectionLink?.let { eventHandler.onSectionLinkClick(it) }
    }

    override fun bind(homeItem: HomeItem) {
        sectionLinks = (homeItem as PublisherGridItem).sectionLinks

        // Only the first four links are shown. With two links, tiles 0 and 1 are filled, and tiles
        // 2 and 3 stay INVISIBLE, keeping their space in the layout.
        for (i in 0.until(TILE_SPAN)) {
            val sectionLink = sectionLinks.getOrNull(i)
            if (sectionLink != null) {
                tiles[i].visibility = View.VISIBLE
                val imageUrl = sectionLink.image
                ImageLoader.newRequestBuilder(itemView.context).load(imageUrl).into(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // This tile doesn't have a valid section - hide it
                tiles[i].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        const val TILE_SPAN = 4
    }
}
