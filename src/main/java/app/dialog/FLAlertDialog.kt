/*
 * Taps outside the dialog and the back button go straight to onDismissRequest without running
 * either button's action. A null title or text leaves that slot empty.
 */
package app.dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * The app's confirmation dialog. Each button runs its action and then closes the dialog through
 * [onDismissRequest]; a button without an action only closes it. Without [dismissButtonText]
 * there is one button.
 */
@Composable
fun FLAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirmButtonClick: () -> Unit = {},
    dismissButtonText: String? = null,
    onDismissButtonClick: () -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // For both buttons, the button's action runs first and the close follows, in that order.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = {
                onConfirmButtonClick()
                onDismissRequest()
            }) { Text(confirmButtonText) }
        },
        dismissButton = dismissButtonText?.let {
            {
                // With dismissButtonText null, the let yields null and AlertDialog gets no dismiss
                // button; otherwise the text becomes the button's label.
                TextButton(onClick = {
                    onDismissButtonClick()
                    onDismissRequest()
                }) { Text(it) }
            }
        },
        title = title,
        text = text,
    )
}
