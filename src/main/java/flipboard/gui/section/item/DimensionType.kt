/*
 * Names which dimension, height or width, is the constrained one.
 */
package flipboard.gui.section.item

enum class DimensionConstrained {
    HEIGHT,
    WIDTH
}
