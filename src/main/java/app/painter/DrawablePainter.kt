/*
 * Wraps an Android Drawable as a Compose Painter. On creation the drawable is sized to its
 * intrinsic bounds; on each draw it is stretched to the draw area and painted onto the native
 * canvas. Alpha, color filter and layout direction requests are forwarded to the drawable. While
 * the painter is remembered, a Drawable.Callback turns the drawable's invalidations into
 * increments of a state counter that onDraw reads, so each animation frame triggers a redraw. The
 * drawable's frame scheduling is posted to the main-thread Handler.
 */
package app.painter

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * A [Painter] which draws a [Drawable].
 *
 * This painter supports [Animatable] drawables by ensuring [Drawable.Callback]
 * is not null, and if so it implements [RememberObserver] to start/stop
 * the animatable.
 *
 * @param drawable The [Drawable] to draw.
 */
class DrawablePainter(val drawable: Drawable) : Painter(), RememberObserver {
    /**
     * Only changes to this value matter: invalidateDrawable increments it and onDraw reads it, so
     * the draw is invalidated. The number itself is never used.
     */
    private val frameCount: MutableState<Int> = mutableStateOf(0)

    /**
     * Built on first use and then reused, so the same callback instance is set and cleared across
     * remember and forget cycles.
     */
    private val callback by lazy {
        PainterCallback(this)
    }

    /**
     * A drawable reporting a negative intrinsic width or height, such as -1, keeps its bounds
     * untouched until the first draw sets them.
     */
    init {
        // Update the drawable's bounds to match the intrinsic size
        if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    /**
     * Example: a 48×24 drawable reports Size(48f, 24f). If either dimension is negative,
     * Size.Unspecified tells layout the painter has no preferred size.
     */
    override val intrinsicSize: Size
        get() = if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        } else {
            Size.Unspecified
        }

    private fun startAnimation() {
        // The callback lets the drawable invalidate this painter and schedule its frames
        drawable.callback = callback
        // The second argument asks the drawable to restart any animation from its beginning as it
        // becomes visible.
        drawable.setVisible(true, true)
        (drawable as? Animatable)?.start()
    }

    /**
     * Compose calls this once the painter is remembered in composition. Only from then on is the
     * callback attached and an Animatable started.
     */
    override fun onRemembered() {
        startAnimation()
    }

    override fun onForgotten() {
        stopAnimation()
    }

    /**
     * Called when a remembered painter never enters composition; it is cleaned up the same way as
     * in onForgotten.
     */
    override fun onAbandoned() {
        stopAnimation()
    }

    override fun applyAlpha(alpha: Float): Boolean {
        // Compose alpha runs from 0f to 1f and Drawable alpha from 0 to 255: 0.5f gives 127.5,
        // which rounds to 128, and out-of-range values are clamped. Returning true tells Compose
        // the alpha was applied here.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    /**
     * Undoes startAnimation in reverse order, stopping the animation before the callback is
     * cleared.
     */
    private fun stopAnimation() {
        (drawable as? Animatable)?.stop()
        drawable.setVisible(false, false)
        drawable.callback = null
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        // A null filter clears any filter previously set on the drawable.
        drawable.colorFilter = colorFilter?.asAndroidColorFilter()
        return true
    }

    override fun applyLayoutDirection(layoutDirection: LayoutDirection): Boolean {
        // Only supported on API 23+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Returning false tells Compose the direction was not applied.
            return false
        }

        // Passes back the drawable's own result from setLayoutDirection.
        return drawable.setLayoutDirection(
            when (layoutDirection) {
                LayoutDirection.Ltr -> android.util.LayoutDirection.LTR
                LayoutDirection.Rtl -> android.util.LayoutDirection.RTL
            },
        )
    }

    override fun DrawScope.onDraw() {
        drawIntoCanvas { canvas ->
            // Reading frameCount here lets invalidations from the drawable trigger a redraw.
            frameCount.value

            val nativeCanvas = canvas.nativeCanvas
            // Bounds are reset on every draw so the drawable fills the current size; 100.4×50.6 px
            // becomes bounds 0, 0, 100, 51.
            drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
            // save and restore sit in try/finally, so canvas state changes made by the drawable
            // are undone even if draw throws.
            try {
                canvas.save()
                drawable.draw(nativeCanvas)
            } finally {
                canvas.restore()
            }
        }
    }

    private class PainterCallback(
        private val painter: DrawablePainter,
    ) : Drawable.Callback {
        override fun invalidateDrawable(d: Drawable) {
            painter.frameCount.value++
        }

        override fun scheduleDrawable(
            d: Drawable,
            what: Runnable,
            `when`: Long,
        ) {
            // Runs the drawable's next frame step on the main thread at the uptime it asked for.
            MainHandler.mainHandler.postAtTime(what, `when`)
        }

        override fun unscheduleDrawable(
            d: Drawable,
            what: Runnable,
        ) {
            // Removes every pending post of this runnable, whatever time it was scheduled for.
            MainHandler.mainHandler.removeCallbacks(what)
        }
    }
}
