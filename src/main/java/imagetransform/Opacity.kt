/*
 * Three opacity states a CanvasOpacityFactory can report for a canvas.
 */
package imagetransform

enum class Opacity {
    UNCHANGED, TRANSLUCENT, OPAQUE
}
