package page

/**
 * A view that reacts when the page, screen or activity holding it becomes active (shown and
 * resumed) or inactive. [views.ViewUtils.setActive] walks a view tree and calls it.
 */
interface ActiveStateListener {
    /** Returns true when the view handled the change itself, so its children are not walked. */
    fun setActive(active: Boolean): Boolean
}
