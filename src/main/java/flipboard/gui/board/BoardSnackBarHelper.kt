/*
 * Shows a single long snackbar after a personalization, with an action that opens the section. The
 * decision rests entirely on the hasBeenPersonalized flag the caller passes in; the section and
 * navFrom are used only by the action.
 */
package flipboard.gui.board

import android.view.View
import app.R.string as StringRes
import app.feed.FlipboardLauncher.openSection
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * The snackbar shown after the personalize sheet, opened from a follow, has closed.
 */
object BoardSnackBarHelper {
    /**
     * When the sheet made the followed [section] a personalized board, a snackbar says it was
     * added to home and offers to open it; nothing is shown otherwise.
     */
    fun showSnackBar(activity: FlipboardActivity, section: Section, navFrom: String, hasBeenPersonalized: Boolean) {
        if (!hasBeenPersonalized) {
            return
        }
        // If the activity has no content view, the method returns without showing anything.
        val anchor = activity.findViewById<View>(android.R.id.content) ?: return
        // The message uses the activity's strings, and a tap on the action opens the section's
        // link with navFrom as its origin.
        Snackbar.make(anchor, activity.getString(StringRes.topic_added_to_home_title), Snackbar.LENGTH_LONG)
            .setAction(StringRes.topic_added_to_home_button) { openSection(activity, section.toValidSectionLink(), false, navFrom) }
            .show()
    }
}
