package layout

import flipboard.service.FlipboardManager

/** Layout choices that depend on the current window, not on the device type. */
object LayoutConfig {

    /** True while the app's window is at least 600 dp wide (a large foldable open, a landscape phablet): tablet layouts fit. */
    @JvmStatic
    fun isWideLayout(): Boolean = FlipboardManager.instance.resources.configuration.screenWidthDp >= 600
}
