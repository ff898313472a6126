/*
 * Holds the picker's three strings as Compose state, so composables that read them recompose when
 * they change.
 */
package urlpicker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * State of the in-app URL picker: the text in the address field, the page the browser shows, and
 * the address last asked of the browser.
 */
class UrlViewModel : ViewModel() {
    var inputText: String by mutableStateOf("")
    var currentUrl: String by mutableStateOf("")
    var requestedUrl: String by mutableStateOf("")

    /** Empties the address field and forgets the shown page. */
    fun clear() {
        // requestedUrl is left as it is, so the last address asked of the browser survives
        // clearing.
        inputText = ""
        currentUrl = ""
    }
}
