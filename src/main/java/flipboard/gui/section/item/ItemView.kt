/*
 * Routes SectionItemView's setPosition to onPageOffsetChange, so implementers handle the page
 * offset in one place; fillsPage is left to each view.
 */
package flipboard.gui.section.item

/**
 * A section item view (cover views) with its page callbacks: the page offset and whether the view
 * fills the page.
 */
interface ItemView : SectionItemView {
    /** The page's top offset changed; true when the view uses it. */
    fun onPageOffsetChange(offset: Int): Boolean

    fun fillsPage(): Boolean

    override fun setPosition(topOffset: Int): Boolean = onPageOffsetChange(topOffset)
}
