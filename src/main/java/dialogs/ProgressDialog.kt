/*
 * Builds a platform progress dialog with no progress value that the user can cancel, showing
 * either the given text or the text of a string resource.
 */
package dialogs

import android.content.Context
import androidx.annotation.StringRes

/** A spinner with a message while work runs; cancelable, the caller dismisses it. */
@Suppress("DEPRECATION")
class ProgressDialog(context: Context, message: CharSequence) : android.app.ProgressDialog(context) {
    constructor(context: Context, @StringRes messageRes: Int) : this(context, context.getString(messageRes))

    init {
        isIndeterminate = true
        setCancelable(true)
        setMessage(message)
    }
}
