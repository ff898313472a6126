/*
 * Handles the server's answer to removing the current user as a contributor. On success it
 * refreshes the user's magazines, then either refreshes the section while the magazine is still
 * visible or finishes the activity. Errors show a dialog only while the activity is resumed.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogHelper
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.string as StringRes

class RemoveContributorCallback internal constructor(
    private val magazine: Magazine,
    private val section: Section,
    private val activity: FlipboardActivity) : FlapClient.ResultCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        val flipboard = FlipboardManager.instance
        flipboard.currentUser.fetchMagazines()
        // Finishing is posted to the UI thread and skipped when the activity is not resumed.
        if (magazine.isMagazineVisible) {
            FeedUpdater.updateSectionWithOptions(section, false, false)
        } else if (activity.isResumed) {
            flipboard.runOnUiThread(FinishActivityAction(activity))
        }
    }

    override fun onError(s: String?) {
        if (activity.isResumed) {
            DialogHelper.showError(activity, activity.getString(StringRes.remove_contributor_error))
        }
    }
}
