/*
 * Two tile shapes: STANDARD_SQUARE is ordinal 0 and TALL is ordinal 1.
 */
package flipboard.gui.section.item

/** The tile a discovery-module carousel shows, in the order of its `adapterTileType` attribute. */
enum class AdapterTileType {
    STANDARD_SQUARE,
    TALL
}
