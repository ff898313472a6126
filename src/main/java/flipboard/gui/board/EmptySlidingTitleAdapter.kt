/*
 * Supplies a SlidingTitleLayout with zero titles: each per-section lookup returns null, an empty
 * string or false, so nothing is selectable or highlighted.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleAdapter internal constructor() : SlidingTitleLayout.TitleAdapter {
    override fun getCount(): Int {
        return 0
    }

    override fun getPrimaryImage(section: Int): Image? {
        return null
    }

    override fun getSecondaryImage(section: Int): Image? {
        return null
    }

    override fun getTitle(section: Int): String {
        return ""
    }

    override fun isSelectable(section: Int): Boolean {
        return false
    }

    override fun isHighlighted(section: Int): Boolean {
        return false
    }
}
