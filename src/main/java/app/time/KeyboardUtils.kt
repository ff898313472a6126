/*
 * Exposes whether the soft keyboard is open as Compose state, and offers a helper that opens it
 * for an edit text. keyboardAsState registers a global-layout listener on the current view. On
 * each layout pass, updateKeyboardState compares the visible window frame with the root view
 * height and writes the result into the remembered state. The listener is removed through
 * KeyboardListenerDisposable when the effect leaves or the view changes.
 */
package app.time

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun keyboardAsState(): State<KeyboardState> {
    // The state starts Closed and stays so until the first layout pass after the listener is
    // registered.
    val keyboardState = remember { mutableStateOf(KeyboardState.Closed) }
    val view = LocalView.current

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            updateKeyboardState(view, keyboardState)
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)

        KeyboardListenerDisposable(view, listener)
    }

    return keyboardState
}

private fun updateKeyboardState(view: View, keyboardState: MutableState<KeyboardState>) {
    val rect = Rect()
    view.getWindowVisibleDisplayFrame(rect)
    val screenHeight = view.rootView.height

    // The keyboard counts as open when it hides more than 15% of the root view
    keyboardState.value = if (screenHeight - rect.bottom > screenHeight * 0.15) {
        KeyboardState.Opened
    } else {
        KeyboardState.Closed
    }
}

/**
 * Focus is requested first so the input method has this view to attach to; if the service lookup
 * yields null, nothing is shown.
 */
fun AppCompatEditText.showKeyboard() {
    requestFocus()
    context?.getSystemService(Context.INPUT_METHOD_SERVICE)
        ?.let { inputMethodManager ->
            (inputMethodManager as InputMethodManager)
                .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
}
