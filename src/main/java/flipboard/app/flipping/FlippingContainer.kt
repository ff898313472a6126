package flipboard.app.flipping

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds one page of a flip view, at [position] in its adapter. A [FlippingPage] child draws
 * itself through [FlippingPage.drawPage].
 */
open class FlippingContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var position = 0

    override fun dispatchDraw(canvas: Canvas) {
        val page = if (childCount == 1) getChildAt(0) else null
        if (page is FlippingPage && page.visibility == VISIBLE) {
            val count = canvas.save()
            canvas.translate(page.left.toFloat(), page.top.toFloat())
            page.drawPage(canvas, position)
            canvas.restoreToCount(count)
        } else {
            super.dispatchDraw(canvas)
        }
    }

    /** An animated image in the page has loaded: the page is drawn again so it shows. */
    fun onAnimatedImageLoaded() {
        invalidate()
    }
}
