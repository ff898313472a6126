/*
 * Checkbox listener that adds its section to a shared set when checked and removes it when
 * unchecked.
 */
package flipboard.gui.section

import flipboard.service.Section

internal class SectionSelectionAction(
    private val sections: MutableSet<Section>,
    private val section: Section
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) sections.add(section) else sections.remove(section)
    }
}
