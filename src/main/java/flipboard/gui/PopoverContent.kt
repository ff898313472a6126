package flipboard.gui

import android.view.View

/**
 * Popover body showing a title and a button, with a way to hide it.
 */
interface PopoverContent {
    fun setTitleAndButton(title: String?, buttonText: String?)
    fun hide()
    val view: View

    /** The same call under the name the explore tabs use. */
    fun bind(title: String?, buttonText: String?) = setTitleAndButton(title, buttonText)

    /** The same calls under the names the tablet contents sheets use. */
    fun onShown(title: String?, buttonText: String?) = setTitleAndButton(title, buttonText)

    fun onDismissed() = hide()
}
