/*
 * Items of a magazine grid. Each carries the view type an adapter uses to choose a layout: HEADER
 * (0) for a header row, TILE (1) for a tile. A tile wraps a magazine or a TOC section, or is the
 * fixed empty tile or the create tile.
 */
package app.toc

import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.Section

/**
 * One cell of a magazine grid. [viewType] 0 is a header row; every other kind is a tile.
 */
sealed class MagazineGridItem(val viewType: Int) {
    /** A tile with nothing to show. */
    object Empty : MagazineGridItem(TILE)

    /** The tile that starts creating a magazine. */
    object CreateItem : MagazineGridItem(TILE)

    class HeaderRow(val title: String) : MagazineGridItem(HEADER)

    class MagazineItem(val magazine: Magazine) : MagazineGridItem(TILE) {
        /**
         * Reads remoteid from the magazine on each access, so it follows later changes to that
         * magazine.
         */
        val remoteId: String?
            get() = magazine.remoteid
    }

    /** A board or other section given by its TocSection. */
    class SectionItem(val tocSection: TocSection) : MagazineGridItem(TILE) {
        /** A section for the tile's TocSection. */
        val section: Section
            get() = Section(tocSection)
    }

    companion object {
        const val HEADER = 0
        const val TILE = 1
    }
}
