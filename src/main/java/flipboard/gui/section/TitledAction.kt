/*
 * Row item pairing an optional title with a callback that defaults to a no-op.
 */
package flipboard.gui.section

class TitledAction(
	val title: String?,
	val actionName: String? = null,
	val doAction: () -> Unit = {}
) : SectionRowBase(0) {
}
