package flipboard.gui.section.item

/**
 * Names which dimension a value applies to.
 */
enum class DimensionType {
    HEIGHT,
    WIDTH
}
