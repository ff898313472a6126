package feed

/**
 * An item view told when it comes into view (active) and leaves it; views.ViewUtils.setActive
 * passes this down from the page.
 */
interface FeedItemView {
    /** Returns true when the view handled the change itself, so its children are not walked. */
    fun onPressedChanged(pressed: Boolean): Boolean
}
