/*
 * Holds an item's display hints; every field is optional, left null, false, 0 or -1 when the
 * server sends none.
 */
package flipboard.model

/** Render hints of one item: size, style, gallery texts and overlays. */
class CustomizationsRenderHints {
    var size: Size? = null
    var style: String? = null
    /**
     * Defaults to -1, not 0, so a span of 0 that is sent can be told apart from no value.
     */
    var multipageSpan: Int = -1
    var numbered: Boolean = false
    var prefersNeutralBackgroundColor: Boolean = false
    var autoplayWithoutSound: Boolean = false
    var galleryId: String? = null
    var galleryTitle: String? = null
    /** Which box of [galleryLayout] this item fills. */
    var galleryLayoutBoxIndex: Int = 0
    var galleryDescription: String? = null
    var galleryClickOutButtonText: String? = null
    var galleryClickOutButtonURL: String? = null
    var clickOutButtonText: String? = null
    var clickOutButtonURL: String? = null
    var galleryLayout: List<GalleryCustomizations>? = null
    var overlays: List<OverlayCustomizations>? = null

    enum class Size { Small, Medium, Large }
}
