/*
 * Gives the width in pixels that feed rows are laid out at. Phones get the full screen width, and
 * large screens get it capped by a dimension resource.
 */
package helpers

import app.R
import app.util.DimensionUtils
import flipboard.service.FlipboardManager
import kotlin.math.min

/**
 * The width in px that the feed's rows are laid out at: the screen's width, or on large screens at
 * most max_content_width (the width the feed is centered at there).
 */
fun getListDensity(): Int {
    val screenWidth = DimensionUtils.getScreenWidth()
    val flipboardManager = FlipboardManager.instance
    return if (flipboardManager.isLargeScreen) {
        // The smaller of the two wins. For example, a 2000 px screen with a 1200 px cap gives
        // 1200, and a 900 px screen gives 900.
        min(screenWidth, flipboardManager.appContext.resources.getDimensionPixelSize(R.dimen.max_content_width))
    } else {
        screenWidth
    }
}
