package flipboard.gui.board

import flipboard.service.Section

/**
 * The index is a var, so it can be reassigned after the item is created.
 */
sealed class BoardItem(var index: Int) {
    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString() = "CREATOR"
    }

    class SectionItem(index: Int, val section: Section) : BoardItem(index) {
        /**
         * This starts out null until a BoardPage is attached to it.
         */
        var state: BoardPage? = null
        override fun toString() = section.title + " : " + section.remoteId
    }
}
