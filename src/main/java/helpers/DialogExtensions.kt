/*
 * Lets a title be set inside a chain of builder calls, returning the same builder as its own
 * subtype so the chain can continue.
 */
package helpers

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Builder steps the screens chain on an alert dialog builder. */
object DialogExtensions {
    /** Sets the title from a string resource and hands the same builder back. */
    fun <B : AlertDialog.Builder> withTitle(builder: B, @StringRes titleRes: Int): B {
        builder.setTitle(titleRes)
        return builder
    }
}
