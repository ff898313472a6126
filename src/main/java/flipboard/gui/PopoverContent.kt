package flipboard.gui

import android.view.View

/**
 * Popover body showing a title and a button, with a way to hide it.
 */
interface PopoverContent {
    fun setTitleAndButton(title: String?, buttonText: String?)
    fun hide()
    val view: View
}
