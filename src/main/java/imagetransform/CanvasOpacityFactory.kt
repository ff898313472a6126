/*
 * Maps a Canvas to one of the Opacity values.
 */
package imagetransform

import android.graphics.Canvas

interface CanvasOpacityFactory {
    fun opacityOf(canvas: Canvas): Opacity
}
