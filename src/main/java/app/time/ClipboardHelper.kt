package app.time

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardHelper {
    /**
     * Replaces whatever clip is currently on the primary clipboard.
     */
    fun Context.copyToClipboard(toCopy: String) {
        val clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is what the system shows for the clip; only the text is copied.
        val clipData = ClipData.newPlainText("From Readstream", toCopy)
        clipboardManager.setPrimaryClip(clipData)
    }

    /** The same copy, in the call form that takes the context first. */
    @JvmName("copyTextToClipboard")
    fun copyToClipboard(context: Context, toCopy: String) = context.copyToClipboard(toCopy)
}
