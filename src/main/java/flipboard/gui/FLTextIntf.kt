/*
 * Lets callers set the text, the text colour and the visibility on any view that implements it.
 */
package flipboard.gui

/**
 * The text calls that callers make on the app's text views without knowing their class.
 */
interface FLTextIntf {
    fun setText(text: CharSequence?)

    fun setTextColor(color: Int)

    fun setVisibility(visibility: Int)
}
