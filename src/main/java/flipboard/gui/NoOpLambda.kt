/*
 * A shared `() -> Unit` singleton whose invoke does nothing, for places that require a callback.
 */
package flipboard.gui

object NoOpLambda : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
