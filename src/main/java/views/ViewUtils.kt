/*
 * Walks a view tree depth-first for two jobs. One delivers an active or inactive flag to the views
 * that take it. The other invalidates views so they redraw.
 */
package views

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.SectionItemView
import page.ActiveStateListener

/**
 * Passes the active state of a page, screen or activity down its view tree.
 */
object ViewUtils {
    /**
     * Tells [view] and its descendants that they became active or inactive. A view that handles
     * the change itself ([ActiveStateListener] or [SectionItemView] returning true) passes it on to
     * its own children.
     */
    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        if (view == null) return
        // The first matching type wins. Each handler's Boolean says whether it took the change.
        // When it returns true, this walk does not visit that view's children. The else branch
        // returns false, so plain ViewGroups are always descended.
        val handled = when (view) {
            is ActiveStateListener -> view.setActive(active)
            is SectionItemView -> view.setActive(active)
            is feed.FeedItemView -> view.onPressedChanged(active)
            is pages.PagedView -> view.onActiveChanged(active)
            else -> false
        }
        // A view that is not a ViewGroup ends the recursion here.
        if (!handled && view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setActive(view.getChildAt(i), active)
            }
        }
    }

    /** Invalidates [view], and with [recursive] every view below it too. */
    @JvmStatic
    fun invalidate(view: View?, recursive: Boolean) {
        if (view == null) return
        view.invalidate()
        if (recursive && view is ViewGroup) {
            for (i in 0 until view.childCount) {
                invalidate(view.getChildAt(i), true)
            }
        }
    }
}
