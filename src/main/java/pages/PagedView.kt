/*
 * Lets a paged section view treat every page the same way: reach its root view, read its inner
 * sub-page index and pass it activation changes.
 */
package pages

import android.view.View

/**
 * A page of a paged section view.
 */
interface PagedView {
    fun getView(): View

    /** Index of the sub-page shown inside this page. */
    fun getCurrentPage(): Int

    /** The page became (in)active; returns true when it handled the change itself. */
    fun onActiveChanged(active: Boolean): Boolean
}
