/*
 * Lists the two layout styles a tile set can use: carousel or grid.
 */
package flipboard.gui.section.item

enum class LayoutStyle {
    CAROUSEL,
    GRID
}
