/*
 * Called with true when the containing page becomes active, and with false when it stops being
 * active.
 */
package flipboard.gui.section

/** A view inside a carousel page that starts or stops its work (video, panning) with the page. */
interface CarouselActivatable {
    fun setCarouselPageActive(active: Boolean)
}
