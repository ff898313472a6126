/*
 * Wraps a section tile in a RecyclerView holder and builds one carousel module per holder, tagged
 * "discovery_module_carousel".
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView

import flipboard.service.Section

import app.feed.holders.CarouselModule

class TileViewHolder(tile: SectionTileView, parentSection: Section?) :
    RecyclerView.ViewHolder(tile) {
    private val carouselModule = CarouselModule(tile, parentSection, "discovery_module_carousel")

    fun getCarouselModule(): CarouselModule = carouselModule
}
