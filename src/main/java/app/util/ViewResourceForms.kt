package app.util

import android.content.Context
import androidx.annotation.ColorRes

/** The colour of a colour resource, as the ad item views name it ([getColorCompat]). */
fun Context.getResourceColor(@ColorRes colorId: Int): Int = getColorCompat(colorId)

/** dp to pixels, as the ad item views name it ([DimensionUtils.dpToPx]). */
fun DimensionUtils.toPixels(dp: Int, context: Context): Int = dpToPx(dp, context)

/** dp to pixels, as the ad item views name it ([DimensionUtils.dpToPx]). */
fun DimensionUtils.toPixels(dp: Float, context: Context): Int = dpToPx(dp, context)
