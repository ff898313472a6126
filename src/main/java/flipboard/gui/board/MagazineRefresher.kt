/*
 * After a follow, refetches the user's magazines and the section's feed so the new board shows up.
 * Both fetches are started without waiting for them, and nothing is returned.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Brings the user's magazines and a section up to date after the personalize sheet closed.
 */
object MagazineRefresher {
    /**
     * When the sheet followed the section (made a board of it), the user's magazines and the
     * section's feed are fetched again, the feed update bound to [activity]. Nothing is fetched
     * otherwise.
     */
    fun requestMagazineRefresh(activity: FlipboardActivity, section: Section, navFrom: String, didFollow: Boolean) {
        if (!didFollow) {
            return
        }
        FlipboardManager.instance.currentUser.fetchMagazines()
        FeedUpdater.updateSectionWithOptions(section, false, false, activityToBindTo = activity)
    }
}
