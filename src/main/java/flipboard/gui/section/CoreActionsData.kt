/*
 * Holds one action's count and its active, visible and enabled flags as Compose state, so
 * composables that read them recompose when they change.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CoreActionsData {
    var count by mutableStateOf(0)
    var active by mutableStateOf(false)
    var visible by mutableStateOf(true)
    var enabled by mutableStateOf(true)

    /** Marks the action as done (e.g. liked). */
    fun setIsSelected(selected: Boolean) {
        active = selected
    }
}
