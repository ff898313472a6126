/*
 * Builds and shows a dialog saying the favorites are full, with maxFav formatted into the message;
 * the primary button opens a FavoritesReorderSheet and the secondary one only carries the cancel
 * label.
 */
package flipboard.gui.board

import app.R.string as StringRes
import app.util.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent

/**
 * Alert telling the user that the favorites are full, offering to open the
 * favorites reorder sheet.
 */
fun showFavoritesFullAlert(
    activity: FlipboardActivity,
    maxFav: String?,
    onDismissed: (() -> Unit)?
) {
    val actionDialog = ActionDialog.factory.createFromText(
        activity,
        activity.getString(StringRes.favorites_full_alert_title),
        StringFormatter.format(activity.getString(StringRes.favorites_full_alert_message), maxFav)
    )
    actionDialog.setPrimaryAction(StringRes.favorites_full_alert_manage) {
        // onDismissed reaches only the reorder sheet, so choosing cancel does not call it from
        // here.
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full, onDismissed)
            .show()
    }
    actionDialog.setSecondaryAction(StringRes.cancel_button)
    actionDialog.show()
}
