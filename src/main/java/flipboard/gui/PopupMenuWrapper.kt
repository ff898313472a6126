/*
 * Wraps a PopupMenu anchored to a view and gives each added item its own click action, stored in a
 * map keyed by the item and looked up when the menu reports a click.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class PopupMenuWrapper(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { onItemClick(it) }
    }

    private fun onItemClick(item: MenuItem): Boolean {
        val handler = clickHandlers[item]
        handler?.invoke()
        // For items without a handler, returning false leaves the click unconsumed.
        return handler != null
    }

    fun addItemWithId(id: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        // The single int is treated as a title string resource, and the resolved title also
        // becomes the content description.
        val item = popupMenu.menu.add(id).setEnabled(enabled)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun addItem(title: String, clickHandler: () -> Unit) {
        val item = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }
}
