/*
 * Gates the reader view on remote config and a locale blocklist, and shows a one-time educational
 * popover anchored to a view. The visited flag is stored as soon as the popover is shown, so later
 * calls to maybeShowEdu or applyReaderIcon show nothing.
 */
package app.feed

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import androidx.core.content.edit
import flipboard.gui.PopoverWindow
import flipboard.service.FlipboardSettings
import flipboard.service.globalSharedPrefs
import app.R.string as StringRes
import java.util.Locale

object ReaderEduHelper {
    @JvmStatic
    fun isReaderEnabled(): Boolean {
        // Compares the full default locale string, such as en_US, against the list; a null list
        // blocks nothing.
        return FlipboardSettings.config.readerEnabled && !FlipboardSettings.config.readerLocaleBlacklist.orEmpty().contains(Locale.getDefault().toString())
    }

    private fun shouldShowEdu(): Boolean {
        return FlipboardSettings.config.readerEduEnabled && !globalSharedPrefs.getBoolean("reader_view_visited", false)
    }

    private fun showEdu(context: Context, anchor: View) {
        val popover = PopoverWindow(context, anchor, PopoverWindow.Orientation.VERTICAL, false, null, StringRes.reader_edu_popover_text, null, true, null, PopupDismissAction)
        popover.setOutsideTouchable(true)
        popover.dismissOnTouch = true
        popover.show()

        globalSharedPrefs.edit {
            putBoolean("reader_view_visited", true)
        }
    }

    fun maybeShowEdu(context: Context, anchorView: View) {
        if (shouldShowEdu()) {
            // Showing is posted to the anchor's queue instead of being run in this call.
            anchorView.post {
                showEdu(context, anchorView)
            }
        }
    }

    /** The same as [isReaderEnabled], as the detail screen asks it. */
    fun isReaderModeAvailable(): Boolean = isReaderEnabled()

    /** The same as [maybeShowEdu]: the reader edu popover on the reader icon, shown once. */
    fun applyReaderIcon(context: Context, anchorView: View) = maybeShowEdu(context, anchorView)

    /**
     * Dismiss callback handed to the popover; it closes whatever window it receives.
     */
    private object PopupDismissAction : (PopupWindow) -> Unit {
        override fun invoke(it: PopupWindow) {
            it.dismiss()
        }
    }
}
