package flipboard.app.flipping

import android.graphics.Canvas

/**
 * A page that draws itself inside a [FlippingContainer], given the container's position.
 */
interface FlippingPage {
    fun drawPage(canvas: Canvas, i: Int)
}
