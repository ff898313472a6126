/*
 * Adapts a diffed list of feed items to tile view holders, using one tile view type that the
 * adapter's AdapterTileType fixes. Each holder gets the parent section and binds items through its
 * carousel module.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionTileAdapter(
    private val adapterTileType: AdapterTileType,
    private val parentSection: Section?
) :
    ListAdapter<FeedItem, TileViewHolder>(FeedItem.diffUtilItemCallback) {

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        val carouselModule = holder.getCarouselModule()
        val item = getItem(position)
        carouselModule.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        // viewType is ignored; the when must cover every AdapterTileType, so a new type needs a
        // branch here.
        val tileView: SectionTileView = when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            AdapterTileType.TALL -> TileItemView(parent.context)
        }
        return TileViewHolder(tileView, parentSection)
    }
}
