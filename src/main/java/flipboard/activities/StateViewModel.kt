/*
 * A ViewModel holding result listeners keyed by Int plus three flags across configuration changes.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * Holds mutable activity state.
 */
open class StateViewModel : ViewModel() {
    var states: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    var loaded: Boolean = false
    var dirty: Boolean = false
    var pending: Boolean = false
}
