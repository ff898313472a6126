/*
 * Click action for one magazine that reports its id to the picker view model via
 * onMagazineSelected, doing nothing when isSelected was true at construction.
 */
package zenvevik.dialogs

import com.flipboard.data.models.Magazine

internal class MagazineSelectionAction(
    private val isSelected: Boolean,
    private val dialog: ZenveVikMagazinePickerDialog,
    private val magazine: Magazine
) : Function0<Unit> {
    override fun invoke() {
        if (!isSelected) {
            dialog.getMagazinePickerViewModelOf().onMagazineSelected(magazine.id)
        }
    }
}
