/*
 * Places one gallery image using a frame list of page fractions.
 */
package flipboard.model

/** Where one image of a gallery sits: its frame as fractions of the page. */
class GalleryCustomizations {
    var frame: List<Float>? = null
}
