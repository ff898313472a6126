/*
 * Describes one overlay by its type, text or image, placed by a fractional frame.
 */
package flipboard.model

/** A text or image drawn over an item. */
class OverlayCustomizations {
    var type: String? = null
    var text: String? = null
    var image: Image? = null
    var frame: List<Float>? = null
}
