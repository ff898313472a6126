/*
 * Page kinds for a carousel: a fixed creator page, or one page per section; each keeps a mutable
 * index.
 */
package flipboard.gui.board

import flipboard.service.Section
import quaravan.QuaraVanView

internal sealed class CarouselPage(var index: Int) {
    class CreatorItem(index: Int) : CarouselPage(index) {
        override fun toString() = "CREATOR"
    }

    class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        /**
         * Starts null and holds the page's view once one is assigned.
         */
        var state: QuaraVanView? = null
        override fun toString() = section.title + " : " + section.remoteId
    }
}
