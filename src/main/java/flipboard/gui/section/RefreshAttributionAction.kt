/*
 * Wraps the tablet's subtitle refresh as a callable for main-thread dispatch.
 */
package flipboard.gui.section


internal class RefreshAttributionAction(private val tablet: AttributionTablet) : Function0<Unit> {
    override fun invoke() {
        tablet.updateSubtitle()
    }
}
