/*
 * Shows a titled grid of four tiles inflated from a fixed layout; bindContent pairs the group's
 * child items with the tiles in order and binds each pair through a new holder tagged
 * "discovery_module_grid".
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.feed.holders.CarouselModule as DiscoveryTileHolder
import app.R
import app.util.setTextOrHide

/**
 * A grid of four tiles with a title on top.
 */
class DiscoveryModuleGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0) :
        BaseSectionItemView(context, attrs, defStyleAttr) {
    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.cover_item_cat_four, this)
    private val titleView: TextView = itemView.findViewById(R.id.discovery_module_grid_title)
    /**
     * The order of this list decides which child item lands in which tile.
     */
    private val tiles: List<SectionTileView> = listOf(
            itemView.findViewById(R.id.discovery_module_grid_tile_one),
            itemView.findViewById(R.id.discovery_module_grid_tile_two),
            itemView.findViewById(R.id.discovery_module_grid_tile_three),
            itemView.findViewById(R.id.discovery_module_grid_tile_four))

    override fun bindContent() {
        titleView.setTextOrHide(item.title)
        // zip stops at the shorter list: six children fill all four tiles, while two children
        // leave tiles three and four without a new bind. Null children skip binding entirely.
        feedItem.items?.zip(tiles)?.forEach { (tileItem, tile) ->
            val holder =
                    DiscoveryTileHolder(tile, section, "discovery_module_grid")
            holder.bind(tileItem)
        }
    }
}
