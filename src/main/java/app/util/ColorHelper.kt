package app.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.LruCache
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

object ColorHelper {

    /**
     * Parses a hex color string (without a preceding "0x" or "#")
     */
    @JvmStatic
    fun parseColor(color: String): Int {
        return try {
            // Color.parseColor needs the leading '#', so input is "RRGGBB" or "AARRGGBB".
            Color.parseColor("#$color")
        } catch (e: IllegalArgumentException) {
            // Unparseable input is logged and mapped to opaque black instead of throwing.
            e.printStackTrace()
            Color.BLACK
        }
    }

    /**
     * Keyed by the full ARGB int, so colors differing only in alpha get separate entries. At most
     * 30 filters are kept.
     */
    private val filterCache = LruCache<Int, ColorFilter>(30)

    /**
     * Returns a filter that paints every pixel in the RGB of [color] and scales the source alpha
     * by the alpha of [color].
     */
    @JvmStatic
    fun getColorFilter(color: Int): ColorFilter {
        // The RGB rows ignore the source and take constant offsets from color. The alpha row
        // scales the source alpha, so 0x80FF0000 gives red at about half (128/255) of the source
        // alpha.
        return filterCache[color] ?: ColorMatrixColorFilter(floatArrayOf(
            0f, 0f, 0f, 0f, ((color shr 16) and 0xff).toFloat(),
            0f, 0f, 0f, 0f, ((color shr 8) and 0xff).toFloat(),
            0f, 0f, 0f, 0f, (color and 0xff).toFloat(),
            0f, 0f, 0f, ((color shr 24) and 0xff) / 255f, 0f
        )).also { filterCache.put(color, it) }
    }

    @JvmStatic
    fun getColorFilterForResource(context: Context, @ColorRes colorResId: Int): ColorFilter {
        return getColorFilter(context.getColorCompat(colorResId))
    }

    /**
     * Multiplies the alpha component of the given color by the given multiplier.
     */
    @JvmStatic
    fun adjustAlpha(baseColor: Int, multiplier: Float): Int {
        // Adding 0.5 rounds to nearest, so 255 * 0.5 = 127.5 becomes 128. Clamping keeps
        // multipliers above 1 or below 0 in range.
        val alpha = (((baseColor shr 24) and 0xff) * multiplier + 0.5f).toInt()
        return Color.argb(
            alpha.coerceIn(0, 255),
            (baseColor shr 16) and 0xff,
            (baseColor shr 8) and 0xff,
            baseColor and 0xff
        )
    }

    @JvmStatic
    fun tint(drawable: Drawable, @ColorInt tintColor: Int): Drawable {
        // Mutate first so the filter does not reach other drawables sharing the same constant
        // state.
        drawable.mutate()
        drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        return drawable
    }

    /**
     * Creates a ripple drawable using the given [pressedColor] and [originalDrawable] as content.
     * If the pressed color has its alpha set to 0, the same drawable is returned.
     */
    fun withRipple(originalDrawable: Drawable, pressedColor: Int): Drawable {
        // ushr isolates the alpha byte. A fully transparent pressed color returns the drawable
        // unwrapped.
        if (pressedColor ushr 24 != 0) {
            // Only the pressed state is listed, so the ripple shows pressedColor when pressed.
            val rippleColor = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed)),
                intArrayOf(pressedColor)
            )
            return RippleDrawable(rippleColor, originalDrawable, null)
        }
        return originalDrawable
    }
}
