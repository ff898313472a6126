/*
 * Callable object whose invocation does nothing; it serves as a no-op callback.
 */
package flipboard.gui

internal object EmptyDismissAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
