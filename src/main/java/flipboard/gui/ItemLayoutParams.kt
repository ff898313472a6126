/*
 * Two layout helpers: one sets all four margins using start and end rather than left and right,
 * and the other returns a lazily read pixel dimension from ViewBindings.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes

/** Sets the margins by layout direction: start and end follow RTL, top and bottom stay. */
fun ViewGroup.MarginLayoutParams.setRelativeMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
}

/** A dimension of this view's resources in pixels, read on first use. */
fun View.bindDimenLazy(@DimenRes id: Int): Lazy<Int> = ViewBindings.lazyDimensionPixelSize(this, id)
