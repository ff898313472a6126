/*
 * A single shared predicate that ignores its string argument, null included, and always returns
 * false.
 */
package flipboard.gui

private object FalseStringFunction : (String?) -> Boolean {
    override fun invoke(ignored: String?): Boolean {
        return false
    }
}
