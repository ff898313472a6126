package layout

import android.content.res.Resources

/** Layout choices that depend on the current window, not on the device type. */
object LayoutConfig {

    /** True while the screen is at least 600 dp wide (a large foldable open, a landscape phablet): tablet layouts fit. */
    @JvmStatic
    fun isWideLayout(): Boolean = Resources.getSystem().configuration.screenWidthDp >= 600
}
